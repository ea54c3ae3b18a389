package codec;

/**
 * Base64 encoding of a byte array a few bytes at a time, so the caller decides where the output
 * goes (and can put line breaks between groups).
 */
public final class Base64Encoder {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private static final byte PAD = '=';

    private Base64Encoder() {
    }

    /**
     * Encodes numSigBytes (1 to 3) bytes of source, starting at srcOffset, into the four Base64
     * characters written at destination[destOffset..destOffset + 3]. Fewer than three bytes are
     * padded with '='. options is 0 (the standard alphabet). Returns destination.
     */
    public static byte[] encode(byte[] source, int srcOffset, int numSigBytes, byte[] destination,
            int destOffset, int options) {
        int triple = (numSigBytes > 0 ? (source[srcOffset] & 0xFF) << 16 : 0)
                | (numSigBytes > 1 ? (source[srcOffset + 1] & 0xFF) << 8 : 0)
                | (numSigBytes > 2 ? (source[srcOffset + 2] & 0xFF) : 0);

        destination[destOffset] = ALPHABET[(triple >>> 18) & 0x3F];
        destination[destOffset + 1] = ALPHABET[(triple >>> 12) & 0x3F];
        destination[destOffset + 2] = numSigBytes > 1 ? ALPHABET[(triple >>> 6) & 0x3F] : PAD;
        destination[destOffset + 3] = numSigBytes > 2 ? ALPHABET[triple & 0x3F] : PAD;
        return destination;
    }
}
