/*
 * Exposes a byte array and its used length; EMPTY is one shared instance.
 */
package mime.encoding;

/**
 * The raw bytes of an encoding name, as read from a header.
 */
public interface Encoding {

    Encoding EMPTY = new EmptyContent();

    byte[] getBytes();

    int getLength();
}
