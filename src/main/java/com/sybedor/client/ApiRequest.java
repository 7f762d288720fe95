/*
 * Sends one HTTP request with Apache HttpClient and keeps the outcome in result. The expected
 * order is: construct with OauthParams, call sign to build request, call execute to send it, call
 * readBody to read the response text, then call releaseResources. execute chooses POST or GET from
 * method. handleResponse then does one of two things: for a 301, 302, 303 or 307 it runs execute
 * again as a GET to the Location header; otherwise it stores the entity stream and its length.
 * After a first SSLException the request is retried once with strictSsl off, and other failures
 * become a SybedorException with code 27.
 */
package com.sybedor.client;

import android.os.SystemClock;
import android.util.Log;

import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.RequestData;
import com.sybedor.log.FailureType;
import com.sybedor.log.LogInfo;
import com.sybedor.log.LogKey;
import com.sybedor.log.Logger;
import com.sybedor.net.http.HttpEngine;
import com.sybedor.kss.transfer.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;

public class ApiRequest {

    private String method;
    /**
     * Starts true. It is turned off for the single retry after an SSLException and set back to
     * true before a redirect is followed.
     */
    private boolean strictSsl;
    private RequestBuilder signer;

    public RequestData request;

    public HttpResult result;

    /**
     * Kept so releaseResources can abort the request.
     */
    private HttpRequestBase httpRequest;
    private HttpResponse response;

    public ApiRequest(OauthParams oauthParams) {
        this.strictSsl = true;
        this.result = new HttpResult();

        // A null argument throws IllegalStateException before method or signer is set.
        if (oauthParams == null) {
            throw new IllegalStateException("oauthParams don't be null");
        }
        this.method = oauthParams.method.toString();
        this.signer = new RequestBuilder(oauthParams);
    }

    @SneakyThrows
    private void handleResponse(HttpClient httpClient) {

        if (response != null) {

            if (response.getStatusLine() != null) {
                this.result.code = response.getStatusLine().getStatusCode();
            }

            // For these statuses the body is not read here; the redirected request fills result
            // again.
            if (this.result.code == 301 || this.result.code == 302
                    || this.result.code == 303 || this.result.code == 307) {

                String redirectUrl = response.getLastHeader("Location").getValue();
                this.request = new RequestData(redirectUrl);
                // The redirected request is always a GET, so a POST query is not sent again.
                this.method = "GET";
                this.strictSsl = true;
                this.execute(httpClient);

            } else {
                try {
                    if (response.getEntity() != null) {
                        this.result.stream = response.getEntity().getContent();
                        // Taken from the entity as given; it is negative when the length is
                        // unknown.
                        this.result.contentLength = response.getEntity().getContentLength();
                    }
                } catch (IOException e) {
                    throw new SybedorException(
                            31,
                            "httpurlconnection request  ioexception", e);
                }
            }
        }

    }

    private long computeTimeOffset() {
        long result = 0;
        if (response == null) {
            result = 0;
        } else {
            Map<String, String> headers = getResponseHeaders();
            String serverTime = headers.get("Date");
            long serverTimeMillis = new Date(serverTime).getTime();
            long localTimeMillis = SystemClock.elapsedRealtime();
            result = serverTimeMillis - localTimeMillis;
        }
        return result;
    }

    private Scheme createTlsScheme() {
        return new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
    }

    public void sign() {
        this.request = this.signer.build();
    }

    @SneakyThrows
    public void execute(HttpClient customHttpClient) {
        HttpClient createdClient = customHttpClient;
        if (createdClient == null) {
            createdClient = HttpEngine.createClient(false);
        }

        // The https scheme on port 443 is registered on the client only during the retry.
        if (!this.strictSsl) {

            createdClient.getConnectionManager().getSchemeRegistry()
                    .register(createTlsScheme());
        }

        try {
            // Compared in lower case, so both POST and post send a body; every other method is
            // sent as a GET.
            if ("post".equals(this.method.toLowerCase())) {
                HttpPost httpRequest = new HttpPost(this.request.url);
                StringEntity requestEntity = new StringEntity(
                        this.request.query, "UTF-8");
                httpRequest.setEntity(requestEntity);
                this.response = createdClient.execute(httpRequest);
                this.httpRequest = httpRequest;
            } else {
                HttpGet httpRequest = new HttpGet(this.request.url);
                this.response = createdClient.execute(httpRequest);
                this.httpRequest = httpRequest;
            }
            this.handleResponse(createdClient);
        } catch (SSLException e) {
            // Only one retry happens: this branch turns strictSsl off and runs execute again on
            // the same client, and a second SSLException lands in the else branch.
            if (this.strictSsl) {
                this.strictSsl = false;
                this.execute(createdClient);
            } else {
                throw new SybedorException(
                        27,
                        "httpurlconnection request  ioexception", e);
            }
        } catch (IOException e) {

            // SSLException is an IOException but is caught first, so this branch covers every
            // other I/O failure. It queues the URL and stack trace through Logger before throwing.
            LogInfo info = new LogInfo(FailureType.connectFaild);
            info.put(LogKey.url, this.request.url);
            info.put(LogKey.exception, Log.getStackTraceString(e));
            Logger.enqueueInfo(info);

            throw new SybedorException(
                    27,
                    "httpurlconnection request  ioexception", e);
        }
    }

    void updateTimeOffset() {
        long result = this.computeTimeOffset();
        // This is a static field, so the offset is shared by every RequestBuilder. Call this after
        // execute, because without a response the offset is 0.
        RequestBuilder.timeOffset = result;
    }

    public Map<String, String> getResponseHeaders() {

        if (response == null) {
            return null;
        }

        Map<String, String> headers = new HashMap<String, String>();

        // When a header name repeats, only its last value is kept, since put overwrites the
        // earlier one.
        HeaderIterator it = response.headerIterator();
        while (it.hasNext()) {
            Header header = it.nextHeader();
            headers.put(header.getName(), header.getValue());
        }

        return headers;
    }

    void releaseResources() {
        if (httpRequest != null) {
            httpRequest.abort();
            httpRequest = null;
        }
        if (result.stream != null) {
            try {
                result.stream.close();
                result.stream = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * 读取响应体
     */
    public void readBody() throws SybedorException {
        // Consumes the stream that handleResponse stored, so call this after execute and before
        // releaseResources closes that stream.
        InputStream stream = this.result.stream;
        this.result.body = StreamUtils.readString(stream);
    }

    @Override
    public String toString() {
        return result != null ? result.toString() : "";
    }

}
