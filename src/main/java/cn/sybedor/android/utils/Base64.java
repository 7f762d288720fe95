package cn.sybedor.android.utils;

import java.io.UnsupportedEncodingException;

public class Base64 {
    /**
     * Only static methods; no instances.
     */
    private Base64() {}

	public static byte[] decode(String str, int flags) {
		// getBytes uses the platform default charset.
		return decode(str.getBytes(), flags);
	}

    public static byte[] decode(byte[] input, int flags) {
        return decode(input, 0, input.length, flags);
    }

    // --------------------------------------------------------
    // decoding
    // --------------------------------------------------------

    /**
     * Decode the Base64-encoded data in input and return the data in
     * a new byte array.
     * 
     * @param	input		the input array to decode
     * @param	offset		the offset of the first data byte within input
     * @param	len			the number of data bytes (including padding) within input
     *
     * @param	flags		controls certain features of the decoded output.
     * 
     * @throws	IllegalArgumentException	if the input is not valid base-64
     * 
     * @return	A newly-allocated byte array containing the decoded data.
     */
    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        // Allocate space for the most data the input could represent.
        Base64Decoder decoder = new Base64Decoder(flags, new byte[len*3/4]);

		// The output was sized as len*3/4, for example 8 input chars giving 6 bytes. Padding or
		// skipped characters make fewer bytes than that, hence the trim below.
		if (!decoder.process(input, offset, len, true)) {
			throw new IllegalArgumentException("bad base-64");
        }

        byte[] result;
        // opState holds the count of bytes actually written.
        if (decoder.opState == decoder.output.length) {
            result = decoder.output;
        } else {
            // Shorten the array so that it has only the bytes written.
            result = new byte[decoder.opState];
            System.arraycopy(decoder.output, 0, result, 0, decoder.opState);
        }

        return result;
    }

    // --------------------------------------------------------
    // encoding
    // --------------------------------------------------------

    /**
     * Base64-encode the given data and return a newly allocated
     * String with the result.
     * 
     * @param	input	the data to encode
     * @param	flags	controls certain features of the encoded output.
     */
    public static String encodeToString(byte[] input, int flags)
    {
        try {
            return new String(encode(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
            // US-ASCII is guaranteed to be available.
            throw new AssertionError(e);
        }
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     * 
     * @param	input		the data to encode
     * @param	offset		the offset of the first byte in <code>input</code>
     * to encode
     * @param	len			the number of bytes to encode
     *
     * @param	flags		controls certain features of the encoded output.
     */
    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        // The output array is sized exactly before encoding, so the length rules below must match
        // what the encoder writes.
        Base64Encoder encoder = new Base64Encoder(flags, null);

        // Compute the exact length of the array we will produce.
        int output_len = len / 3 * 4;

        // Account for the tail of the data and the padding bytes, if any.
        if (encoder.padding) {
            // For example, len 5 gives 4 + 4 = 8 with padding, or 4 + 3 = 7 without.
            if (len % 3 > 0) {
                output_len += 4;
            }
        } else {
            switch (len % 3) {
                case 0: break;
                case 1: output_len += 2; break;
	            case 2: output_len += 3; break;
            }
        }

        // Account for the newlines, if any.
        if (encoder.newline && len > 0) {
            // One line break per started group of 57 input bytes. For example, len 100 gives 2
            // breaks, or 4 bytes with CRLF.
            output_len += (((len-1) / 57) + 1) *
                    (encoder.crlf ? 2 : 1);
        }

        encoder.output = new byte[output_len];
        encoder.process(input, offset, len, true);

        // This check runs only when assertions are enabled.
        assert encoder.opState == output_len;

        return encoder.output;
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     * 
     * @param	input	the data to encode
     * @param	flags	controls certain features of the encoded output.
     */
    public static byte[] encode(byte[] input, int flags) {
        return encode(input, 0, input.length, flags);
    }

}
