/*
 * An encoding with no content: one shared zero-length array and a length of 0.
 */
package mime.encoding;

final class EmptyContent implements Encoding {

    private static final byte EMPTY[] = new byte[0];
    
    @Override
    public byte[] getBytes() {
        return EMPTY;
    }

    @Override
    public int getLength() {
        return 0;
    }

}
