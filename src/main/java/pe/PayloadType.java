package pe;

import jingle.JingleElement;

/**
 * A payload-type of an RTP description: id, name, clockrate, channels, with its parameters and
 * rtcp-fb children.
 */
public class PayloadType extends JingleElement {
    public static final String ELEMENT = "payload-type";

    public PayloadType(String namespace) {
        super(ELEMENT, namespace);
    }
}
