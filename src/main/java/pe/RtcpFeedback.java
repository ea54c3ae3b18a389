package pe;

import jingle.JingleElement;

/**
 * An rtcp-fb element (type and subtype) of a payload type (XEP-0293).
 */
public class RtcpFeedback extends JingleElement {
    public static final String ELEMENT = "rtcp-fb";

    public RtcpFeedback(String namespace) {
        super(ELEMENT, namespace);
    }
}
