package jingle;

/**
 * A Jingle content element: one media (audio, video) or the data channel, named by its name
 * attribute, with its description and transport as children.
 */
public class JingleContent extends JingleElement {
    public static final String ELEMENT = "content";

    public JingleContent(String namespace) {
        super(ELEMENT, namespace);
    }

    public String getName() {
        return getAttribute("name");
    }
}
