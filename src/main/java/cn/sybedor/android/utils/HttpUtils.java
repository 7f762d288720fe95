/*
 * Sends form posts and other requests with Apache HttpClient, creating a new DefaultHttpClient for
 * each request and shutting it down afterwards. post and FileUploader.upload both build a request
 * and hand it to execute.
 */
package cn.sybedor.android.utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

public class HttpUtils {

    /**
     * Posts params as a URL-encoded UTF-8 form.
     */
    public static void post(String url, List<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        execute(post);
    }

    /**
     * Sends the request and reads the response; HttpResponseException (an IOException) unless
     * the status is 2xx.
     */
    static void execute(HttpUriRequest request) throws IOException {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            // The body is read to its end before the status test, so it is consumed even when an
            // error is then thrown; a null entity is allowed.
            EntityUtils.consume(response.getEntity());
            int code = response.getStatusLine().getStatusCode();
            // Example: 404 / 100 = 4, so HttpResponseException(404, reason) is thrown; 204 passes.
            if (code / 100 != 2) {
                throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
            }
        } finally {
            // Runs even on failure and releases this client's connections.
            client.getConnectionManager().shutdown();
        }
    }
}
