// Stand-in for the Olm library's OlmMessage (the native Olm library cannot load here).
package org.matrix.olm;

public class OlmMessage {
    public static final int MESSAGE_TYPE_PRE_KEY = 0;
    public static final int MESSAGE_TYPE_MESSAGE = 1;

    /** Base64 cipher text, without the wire header. */
    public String mCipherText;

    /** MESSAGE_TYPE_PRE_KEY or MESSAGE_TYPE_MESSAGE. */
    public long mType;
}
