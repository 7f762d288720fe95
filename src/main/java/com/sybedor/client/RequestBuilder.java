/*
 * Turns an OauthParams configuration into a signed RequestData. signRequest encodes the path, adds
 * the nonce, timestamp, version and signature method, and signs; it then adds the signature,
 * consumer key and token. build merges the query into the URL for GET and keeps it separate for
 * other methods.
 */
package com.sybedor.client;

import android.os.SystemClock;

import com.sybedor.client.model.RequestData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeMap;

class RequestBuilder {

    private OauthParams config;

    /**
     * When positive, this is added to milliseconds since boot to give server time: an offset of
     * 1,000,000 with elapsedRealtime 500 gives timestamp 1000. Zero or the default -1 falls back
     * to the device clock.
     */
    public static long timeOffset = -1L;

    public RequestBuilder(final OauthParams config) {
        this.config = config;
    }


    private String buildBaseUrl() {
        StringBuffer sb = new StringBuffer();

        // The scheme follows the same flag that is passed to computeSignature, so the URL matches
        // the signed one.
        if (config.enabled) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }
        sb.append(config.host);
        sb.append(config.location);

        return sb.toString();
    }

    private RequestData createRequest() {
        return signRequest();
    }

    private RequestData createPreparedRequest() {
        RequestData request = signRequest();
        request.mergeQueryIntoUrl();
        return request;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RequestData signRequest() {
        TreeMap params = null;
        String signature = null;

        // config.location is overwritten with its encoded form before signing, so buildBaseUrl and
        // the signature use the same path.
        config.location = OAuthSigner.encodePath(config.location);

        if (config.params != null) {
            params = new TreeMap(config.params);
        } else {
            params = new TreeMap();
        }

        params.put("oauth_nonce", OAuthSigner.generateNonce());

        if(timeOffset <= 0)
            params.put("oauth_timestamp", Long.toString(System.currentTimeMillis()/1000));
        else{
            long sysTime = timeOffset + SystemClock.elapsedRealtime();
            params.put("oauth_timestamp", Long.toString(sysTime / 1000));

        }
        params.put("oauth_version", "1.0");
        params.put("oauth_signature_method", "HMAC-SHA1");

        StringBuffer sb = new StringBuffer();

        try {
            signature = OAuthSigner.computeSignature(config.method,
                    config.host, config.location, params, config.consumer,
                    config.options, config.enabled);
        } catch (InvalidKeyException e1) {
            // A signing failure yields null, which build returns unchanged.
            return null;
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }

        // Keys that are also present in headers were part of the signature but are left out of the
        // query string.
        if(null != config.headers){
        	for(String key : (Set<String>) config.headers.keySet()){
        		params.remove(key);
        	}
        }
        params.put("oauth_signature", signature);
        // Added here because buildParameterString put them only into its own copy.
        params.put("oauth_consumer_key", config.consumer.key);
        if (config.options != null) {
            params.put("oauth_token", config.options.key);
        }

        sb.append(buildBaseUrl());

        return new RequestData(sb.toString(),
                OAuthSigner.buildQueryString(params));
    }

    public RequestData build() {
        RequestData request = null;

        if (HttpMethod.GET.toString().equals(config.method)) {
            request = createPreparedRequest();
        } else {
            request = createRequest();
        }

        return request;
    }

}
