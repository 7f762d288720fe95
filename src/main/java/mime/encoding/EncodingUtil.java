/*
 * Turns an Encoding into a String from only its first getLength bytes, each byte becoming the char
 * of equal value, so no byte fails to decode.
 */
package mime.encoding;

import java.nio.charset.StandardCharsets;

public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Header bytes are ISO-8859-1, one char per byte.
     */
    public static String decode(Encoding encoding) {
        return new String(encoding.getBytes(), 0, encoding.getLength(), StandardCharsets.ISO_8859_1);
    }
}
