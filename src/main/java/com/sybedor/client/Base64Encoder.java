package com.sybedor.client;

import android.util.Base64;

/**
 * Standard base64 on one line, as the OAuth signature is sent.
 */
class Base64Encoder {

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
