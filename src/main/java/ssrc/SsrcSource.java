package ssrc;

import jingle.JingleElement;

/**
 * A media source (XEP-0339): its ssrc attribute, parameter children and the ssrc-info naming its
 * owner.
 */
public class SsrcSource extends JingleElement {
    public static final String ELEMENT = "source";

    public SsrcSource(String namespace) {
        super(ELEMENT, namespace);
    }
}
