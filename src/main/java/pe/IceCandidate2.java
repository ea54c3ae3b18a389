package pe;

import jingle.JingleElement;

/**
 * An ICE candidate of a transport: foundation, component, protocol, priority, ip, port, type and
 * generation.
 */
public class IceCandidate2 extends JingleElement {
    public static final String ELEMENT = "candidate";

    public IceCandidate2(String namespace) {
        super(ELEMENT, namespace);
    }

    /** The candidate type as written in SDP: host, srflx, prflx or relay. */
    public String getType() {
        return getAttribute("type");
    }
}
