package jingle;

import java.util.List;

import pe.PayloadType;

/**
 * The RTP description of a Jingle content (XEP-0167): media, payload types, header extensions
 * and sources.
 */
public class RtpDescription extends JingleElement {
    public static final String ELEMENT = "description";

    public RtpDescription(String namespace) {
        super(ELEMENT, namespace);
    }

    public List<PayloadType> getPayloadTypes() {
        return getExtensions(PayloadType.class);
    }

    /** The rtp-hdrext children: id and uri of each RTP header extension. */
    public List<JingleElement> getHeaderExtensions() {
        return getChildren("rtp-hdrext");
    }
}
