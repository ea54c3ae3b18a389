package pe;

import java.util.List;

import jingle.JingleElement;

/**
 * The ICE-UDP transport of a Jingle content (XEP-0176): ufrag, pwd, candidates, the DTLS
 * fingerprint and, for the data channel, the SCTP map.
 */
public class IceUdpTransport extends JingleElement {
    public static final String ELEMENT = "transport";

    public IceUdpTransport(String namespace) {
        super(ELEMENT, namespace);
    }

    public List<IceCandidate2> getCandidates() {
        return getExtensions(IceCandidate2.class);
    }
}
