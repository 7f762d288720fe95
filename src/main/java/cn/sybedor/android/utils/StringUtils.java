/*
 * Static string checks and hashing: email and file-name checks by regular expression, where
 * matches must cover the whole string, and MD5 hex through Apache Commons Codec.
 */
package cn.sybedor.android.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtils {

    // The pattern of LoginActivity.isValidEmail.
    private static final String EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    public static boolean isValidEmail(String email) {
        return email != null && email.matches(EMAIL);
    }

    /**
     * Not empty, and none of the characters file systems forbid in a name.
     */
    public static boolean isValidFileName(String name) {
        // The + needs at least one character, so the empty string fails.
        return name != null && name.matches("[^\\\\/:*?\"<>|]+");
    }

    /**
     * MD5 of the UTF-8 bytes, as lower-case hex.
     */
    public static String md5String(String text) {
        return DigestUtils.md5Hex(text);
    }
}
