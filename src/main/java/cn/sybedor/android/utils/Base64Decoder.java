/*
 * Decodes base-64 into a buffer the caller supplies, in a single call to android.util.Base64, and
 * leaves the number of bytes written in opState.
 */
package cn.sybedor.android.utils;

/**
 * Decoder state for Base64, with the flags of android.util.Base64, which does the decoding.
 */
class Base64Decoder extends Base64Coder {

    private final int flags;

    Base64Decoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
    }

    /**
     * Decodes the whole input into output from its start; opState is the count written. False
     * when the input is not valid base-64.
     */
    boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] decoded;
        try {
            decoded = android.util.Base64.decode(input, offset, len, flags);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // output must hold decoded.length bytes or arraycopy throws; for example, 8 characters
        // ending in two padding characters decode to 4 bytes, so opState becomes 4.
        System.arraycopy(decoded, 0, output, 0, decoded.length);
        opState = decoded.length;
        return true;
    }
}
