/*
 * Wraps a Content-Transfer-Encoding field and normalizes its value: trimmed, lower-cased, 7bit
 * when the field or its value is missing.
 */
package mime.field;

import mime.header.HeaderField;

/**
 * The Content-Transfer-Encoding header.
 */
public class HeaderDecoder extends HeaderField {

    public HeaderDecoder(String body) {
        super("Content-Transfer-Encoding", body);
    }

    /**
     * The encoding in lower case, "7bit" (the MIME default) when there is no such header.
     */
    public static String getEncoding(HeaderDecoder field) {
        if (field == null || field.getBody() == null) {
            return "7bit";
        }
        // E.g. " Base64 " gives "base64".
        return field.getBody().trim().toLowerCase();
    }
}
