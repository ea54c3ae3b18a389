package ssrc;

import jingle.JingleElement;

/**
 * The ssrc-info of a source: owner is the room occupant (room@conference/id) that sends it, or
 * "jvb" for the bridge's own sources.
 */
public class SsrcInfo extends JingleElement {
    public static final String ELEMENT = "ssrc-info";

    public SsrcInfo(String namespace) {
        super(ELEMENT, namespace);
    }
}
