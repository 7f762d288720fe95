/*
 * Binds a third-party account to the current authorization request. Each bind method cuts the
 * OAuth token out of the authorize URL. It then posts that token as a form together with the
 * provider token, client name and version, client id and account id. On a "_r_" value of "ok" it
 * fetches the access token; any other outcome throws.
 */
package com.sybedor.client;

import com.sybedor.client.error.SybedorException;
import com.sybedor.net.http.KssApi;
import com.sybedor.kss.transfer.util.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ThirdPartyBinder {
	
	/**
	 * Randomized once per class load, so every bind in one process sends the same cid.
	 */
	public static final String clientId = "lsa-kp" + UUID.randomUUID().toString();
	
	/**
	 * Sends params form-encoded through buildQueryString with 30-second timeouts. A failure while
	 * opening or writing throws code 31, while a failure reading the response is swallowed and the
	 * partly filled HttpResult still goes to parseResponse.
	 */
	private static Map postForm(final String url,
            final Map params) throws SybedorException {
		
        HttpURLConnection urlConnection = null;

        try {
            // Create connection
            final URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.getOutputStream().write(
                    OAuthSigner.buildQueryString(params).getBytes());

        } catch (IOException e) {
            throw new SybedorException(
                    31, "QQ login post request ioexception", e);
        }

        HttpResult _result = new HttpResult();
        try {
            _result.code = urlConnection.getResponseCode();
            _result.body = StreamUtils.readStream(urlConnection.getInputStream());
        } catch (Exception e) {
            // a failed read leaves the result partly filled
        }
        return KssApi.parseResponse(_result, null);
    }
	
	
	public static void bindSina(final String token,final String uid,final SybedorApi api) throws SybedorException {
		// Takes everything after the length of the authorise prefix, which assumes the URL starts
		// with that prefix: a 60-character prefix and a 76-character URL leave the last 16
		// characters.
		final String oauthToken = api.getAuthorizeUrl().substring(
				ServerSetting.url("https://www.cd.example/api.php?ac=open&op=authorise&oauth_token=").length());
		Map params = new HashMap();
		params.put("ot", oauthToken);
		params.put("at", token);
		params.put("cn", "CloudDiskAndroid");
		params.put("cv", "1");
		params.put("cid", clientId);
		params.put("uid", uid);
		Map results = postForm(ServerSetting.url("https://www.cd.example/api.php?ac=sina&op=bind"), params);
		// A null parse result throws code 28, and any reply other than ok throws code 33.
		if (results == null) {
            throw new SybedorException(
            		28,
                    "http code is 200,but not have message");
        } else if ("ok".equals(results.get("_r_"))) {
            api.fetchAccessToken();
        } else {
            throw new SybedorException(
            		33,
                    "clouddisk myself authorization");
        }
	}
	
	public static void bindQq(final String token,final String openId,final SybedorApi api) throws SybedorException {
		// Same flow as bindSina, but sends openid in place of uid and posts to the other bind
		// endpoint.
		final String oauthToken = api.getAuthorizeUrl().substring(
				ServerSetting.url("https://www.cd.example/api.php?ac=open&op=authorise&oauth_token=").length());
		Map params = new HashMap();
		params.put("ot", oauthToken);
		params.put("at", token);
		params.put("cn", "CloudDiskAndroid");
		params.put("cv", "1");
		params.put("cid", clientId);
		params.put("openid", openId);
		Map results = postForm(ServerSetting.url("https://www.cd.example/api.php?ac=qq&op=bind"), params);
		if (results == null) {
            throw new SybedorException(
            		28,
                    "http code is 200,but not have message");
        } else if ("ok".equals(results.get("_r_"))) {
            api.fetchAccessToken();
        } else {
            throw new SybedorException(
            		33,
                    "clouddisk myself authorization");
        }
	}

}
