package pe;

import jingle.JingleElement;

/**
 * A parameter element (name and value) of a payload type or a source.
 */
public class RtpParameter extends JingleElement {
    public static final String ELEMENT = "parameter";

    public RtpParameter(String namespace) {
        super(ELEMENT, namespace);
    }
}
