package pe;

import jingle.JingleElement;

/**
 * The DTLS fingerprint of a transport (XEP-0320): hash and setup attributes, the fingerprint as
 * text.
 */
public class DtlsFingerprint extends JingleElement {
    public static final String ELEMENT = "fingerprint";

    public DtlsFingerprint(String namespace) {
        super(ELEMENT, namespace);
    }

    public String getValue() {
        return getText();
    }
}
