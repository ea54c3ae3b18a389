/*
 * Jingle IQ with an action, session id, initiator, responder and an ordered list of contents.
 * Callers fill it through the setters and addContent. getIQChildElementBuilder then writes the
 * attributes first, closes the opening tag and appends each content's XML in insertion order.
 */
package jingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

import pe.JingleAction;

/**
 * A Jingle IQ (XEP-0166) from the conference focus: action, session id and contents.
 */
public class JingleIq extends IQ {
    /**
     * The element name and namespace go to the IQ constructor and name the child element.
     */
    public static final String ELEMENT = "jingle";
    public static final String NAMESPACE = "urn:xmpp:jingle:1";

    private JingleAction action;
    private String sid;
    private String initiator;
    private String responder;
    /**
     * The list is synchronized, but iterating it still needs its lock, as the loop below takes.
     */
    private final List<JingleContent> contents = Collections.synchronizedList(new ArrayList<JingleContent>());

    public JingleIq() {
        super(ELEMENT, NAMESPACE);
    }

    public JingleAction getAction() {
        return action;
    }

    public void setAction(JingleAction action) {
        this.action = action;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getResponder() {
        return responder;
    }

    public void setResponder(String responder) {
        this.responder = responder;
    }

    /**
     * This returns the live list, so callers that iterate it should synchronize on it.
     */
    public List<JingleContent> getContents() {
        return contents;
    }

    public void addContent(JingleContent content) {
        contents.add(content);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Attributes must come before rightAngleBracket; optAttribute leaves out null values.
        if (action != null) {
            xml.attribute("action", action.toString());
        }
        xml.optAttribute("sid", sid);
        xml.optAttribute("initiator", initiator);
        xml.optAttribute("responder", responder);
        xml.rightAngleBracket();
        synchronized (contents) {
            for (JingleContent content : contents) {
                // Each content writes its whole subtree through JingleElement.toXML.
                xml.append(content.toXML());
            }
        }
        return xml;
    }
}
