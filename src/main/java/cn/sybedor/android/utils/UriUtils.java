/*
 * Reads an integer query parameter from a Uri, falling back to a default.
 */
package cn.sybedor.android.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.sybedor.log.Logger;

public class UriUtils {

    public static int getIntParameter(Uri uri, String key, int def) {
        String value = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
            return def;
        }
        // Digits-only text can still overflow int, such as "99999999999"; that lands here and
        // returns def.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.warn("UriUtility", "The value of " + key
                    + " is not a int number. Uri=" + uri, e);
        }
        return def;
    }
}
