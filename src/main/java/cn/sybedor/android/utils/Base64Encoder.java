/*
 * Encodes bytes into a buffer the caller supplies, in one call to android.util.Base64, leaves the
 * character count in opState, and records which output options the flags select.
 */
package cn.sybedor.android.utils;

/**
 * Encoder state for Base64, with the flags of android.util.Base64, which does the encoding.
 */
class Base64Encoder extends Base64Coder {

    final boolean padding;
    final boolean newline;
    final boolean crlf;
    private final int flags;

    Base64Encoder(int flags, byte[] output) {
        this.flags = flags;
        this.output = output;
        // Each option is on unless its flag is set, except crlf, which is on only when set: flags
        // 0 gives padding and newline true and crlf false.
        padding = (flags & android.util.Base64.NO_PADDING) == 0;
        newline = (flags & android.util.Base64.NO_WRAP) == 0;
        crlf = (flags & android.util.Base64.CRLF) != 0;
    }

    /**
     * Encodes the whole input into output from its start; opState is the count written.
     */
    boolean process(byte[] input, int offset, int len, boolean finish) {
        byte[] encoded = android.util.Base64.encode(input, offset, len, flags);
        System.arraycopy(encoded, 0, output, 0, encoded.length);
        opState = encoded.length;
        return true;
    }
}
