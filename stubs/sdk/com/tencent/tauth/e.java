/*
 * Stand-in for the QQ login SDK's openId request (com.tencent.tauth.e.a). Without network it
 * answers at once with the openId of the token, derived from the token itself.
 */
package com.tencent.tauth;

import java.security.MessageDigest;

public class e {
    public static void a(String token, com.tencent.tauth.b.d listener) {
        if (token == null) {
            listener.a(-1, "no access token");
        } else {
            listener.a(new com.tencent.tauth.a.a_2(hex("openid:" + token).toUpperCase()));
        }
    }

    static String hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
