package pe;

import jingle.JingleElement;

/**
 * The SCTP map of the data channel's transport: port (number), protocol and stream count.
 */
public class SctpMap extends JingleElement {
    public static final String ELEMENT = "sctpmap";

    public SctpMap(String namespace) {
        super(ELEMENT, namespace);
    }

    public int getPort() {
        return getIntAttribute(-1, "number");
    }

    public String getProtocol() {
        return getAttribute("protocol");
    }

    public int getStreams() {
        return getIntAttribute(-1, "streams");
    }
}
