package com.sybedor.kss.transfer.util;

/**
 * Transforms transfer bytes with the secure key the server hands out: each byte is XORed with the
 * key, repeated from the start of the stream. An empty key leaves the bytes unchanged.
 */
public class Digester {

    private byte[] key = new byte[0];
    private long position = 0;

    public void init(byte[] key) {
        this.key = key == null ? new byte[0] : key;
        position = 0;
    }

    public void update(byte[] in, int inOff, int len, byte[] out, int outOff) {
        for (int i = 0; i < len; i++, position++) {
            byte k = key.length == 0 ? 0 : key[(int) (position % key.length)];
            out[outOff + i] = (byte) (in[inOff + i] ^ k);
        }
    }
}
