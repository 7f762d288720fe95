/*
 * Computes OAuth 1.0 HMAC-SHA1 signatures and builds query strings. computeSignature first builds
 * the base string from the method, the percent-encoded URL and the sorted parameter string (with
 * consumer key and token added, then encoded again). It derives the key from the consumer and
 * token secrets and Base64-encodes the MAC. All methods are static, and every caller shares the
 * random source and the nonce buffer.
 */
package com.sybedor.client;

import android.net.Uri;

import com.sybedor.client.model.ConsumerKey;
import com.sybedor.client.model.Credentials;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthSigner {
	private static final SecureRandom random = new SecureRandom();
    private static final char[] nonceChars = new char[10];

    /**
     * Draws each of the 10 characters uniformly from the 62 letters and digits into the shared
     * buffer, then copies the buffer out as a new String.
     */
    public static String generateNonce() {
        final String nonceTable =
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int tableSize = nonceTable.length();
        for (int n = 0; n < 10; n++) {
            nonceChars[n] = nonceTable.charAt(random.nextInt(tableSize));
        }
        return new String(nonceChars);
    }
    
    /**
     * The key is the consumer secret, then '&', then the token secret; with no token it still ends
     * in '&', as the OAuth key format requires.
     */
    private static String buildSecret(final ConsumerKey consumer,
            final Credentials token) {
        final StringBuffer secret = new StringBuffer();
        secret.append(consumer.secret);
        secret.append('&');

        if (token != null) {
            secret.append(token.secret);
        }

        return secret.toString();
    }

    /**
     * Percent-encodes each path segment but leaves '/' as it is, so the same encoded path serves
     * both the URL and the signature base string.
     */
    public static String encodePath(String path){
        return Uri.encode(path, "/");
    }

    public static String computeSignature(final String method,
            final String host,
            final String path,
            final TreeMap params,
            final ConsumerKey consumer,
            final Credentials token,
            final boolean secure)
            throws InvalidKeyException, NoSuchAlgorithmException {
        String baseString = buildBaseString(method, host, path, params,
                consumer, token, secure);

        String secret = buildSecret(consumer, token);

        SecretKeySpec sk = new SecretKeySpec(secret.getBytes(), "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");

        mac.init(sk);

        return Base64Encoder.encode(mac.doFinal(baseString.toString().getBytes()));
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, so a TreeMap gives sorted keys.
     * Only values are form-encoded, with spaces becoming '+'; keys go in as given.
     */
    public static String buildQueryString(Map params) {
        StringBuffer query = new StringBuffer();

        for (Iterator i = params.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            query.append(key);
            query.append('=');
            try {
            	query.append(URLEncoder.encode((String) params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            if (i.hasNext()) {
                query.append('&');
            }
        }

        return query.toString();
    }

    private static String buildParameterString(final TreeMap params,
            final ConsumerKey consumer,
            final Credentials token) {
        StringBuffer paramString = new StringBuffer();
        // Copying keeps the caller's map free of the consumer key and token, and the TreeMap sorts
        // the keys as the base string needs.
        TreeMap sorted = new TreeMap(params);
        sorted.put("oauth_consumer_key",
                consumer.key);

        if (token != null) {
            sorted.put("oauth_token", token.key);
        }

        for (Iterator i = sorted.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            paramString.append(key);
            paramString.append('=');
            paramString.append(percentEncode((String) sorted.get(key)));
            if (i.hasNext()) {
                paramString.append('&');
            }
        }

        return paramString.toString();

    }

    /**
     * Turns form encoding into RFC 3986 encoding: for "a b*~" URLEncoder gives "a+b*%7E", and the
     * three replacements yield "a%20b%2A~". A literal '+' is already %2B by then, so the last step
     * only changes spaces.
     */
    private static String percentEncode(final String value) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(value, "UTF-8").replace("*", "%2A")
                    .replace("%7E", "~").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    /**
     * The result is METHOD&encoded-URL&encoded-parameter-string; the parameter string is encoded a
     * second time, so its own '=' and '&' become %3D and %26.
     */
    private static String buildBaseString(final String method,
            final String host,
            final String path,
            final TreeMap params,
            final ConsumerKey consumer,
            final Credentials token,
            final boolean https) {
        StringBuffer baseString = new StringBuffer();

        baseString.append(method);
        baseString.append('&');

        if (https) {
            baseString.append(percentEncode("https://" + host + path));
        } else {
            baseString.append(percentEncode("http://" + host + path));
        }

        baseString.append('&');
        baseString.append(percentEncode(buildParameterString(params, consumer,
                token)));

        return baseString.toString();
    }

}
