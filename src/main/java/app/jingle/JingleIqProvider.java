/*
 * Parsing runs top-down on one pull parser: parse reads the jingle element's own attributes, then
 * hands each child start tag to parseElement. parseElement recurses into nested tags and returns
 * only after consuming its element's end tag, so each caller resumes right after the subtree it
 * handed on. create picks each element's class from its tag name. Only the children that come back
 * as JingleContent are attached to the iq; any other direct child is parsed and then dropped.
 */
package app.jingle;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import jingle.JingleContent;
import jingle.JingleElement;
import jingle.JingleIq;
import jingle.RtpDescription;
import pe.DtlsFingerprint;
import pe.IceCandidate2;
import pe.IceUdpTransport;
import pe.JingleAction;
import pe.PayloadType;
import pe.RtcpFeedback;
import pe.RtpParameter;
import pe.SctpMap;
import ssrc.SsrcInfo;
import ssrc.SsrcSource;

/**
 * Parses a Jingle IQ: its action, session id and contents, each content's elements down to the
 * leaves, keeping every attribute and text, with typed elements for the ones the call code reads
 * and plain JingleElements for the rest.
 */
public class JingleIqProvider extends IQProvider<JingleIq> {

    @Override
    public JingleIq parse(XmlPullParser parser, int initialDepth) throws Exception {
        JingleIq iq = new JingleIq();
        // Attributes are read before the first next(), while the parser still sits on the jingle
        // start tag.
        iq.setAction(JingleAction.parseString(parser.getAttributeValue(null, "action")));
        iq.setSid(parser.getAttributeValue(null, "sid"));
        iq.setInitiator(parser.getAttributeValue(null, "initiator"));
        iq.setResponder(parser.getAttributeValue(null, "responder"));
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                JingleElement element = parseElement(parser);
                if (element instanceof JingleContent) {
                    iq.addContent((JingleContent) element);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return iq;
            }
        }
    }

    private static JingleElement parseElement(XmlPullParser parser) throws Exception {
        // Nested end tags report a greater depth, so only the end tag at this depth ends this
        // element.
        int depth = parser.getDepth();
        JingleElement element = create(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // Text from the element's own text events is joined across its children, so a<x/>b gives
        // ab, while text inside a child stays with that child.
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.addChildElement(parseElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
        }
        // Whitespace between child elements is no text of the element.
        String value = text.toString().trim();
        if (!value.isEmpty()) {
            element.setText(value);
        }
        return element;
    }

    /**
     * Only the name picks the class; the namespace is passed to the element without being
     * compared, and an unknown name becomes a generic JingleElement.
     */
    private static JingleElement create(String name, String namespace) {
        switch (name) {
            case JingleContent.ELEMENT:
                return new JingleContent(namespace);
            case RtpDescription.ELEMENT:
                return new RtpDescription(namespace);
            case PayloadType.ELEMENT:
                return new PayloadType(namespace);
            case RtpParameter.ELEMENT:
                return new RtpParameter(namespace);
            case RtcpFeedback.ELEMENT:
                return new RtcpFeedback(namespace);
            case IceUdpTransport.ELEMENT:
                return new IceUdpTransport(namespace);
            case IceCandidate2.ELEMENT:
                return new IceCandidate2(namespace);
            case DtlsFingerprint.ELEMENT:
                return new DtlsFingerprint(namespace);
            case SctpMap.ELEMENT:
                return new SctpMap(namespace);
            case SsrcSource.ELEMENT:
                return new SsrcSource(namespace);
            case SsrcInfo.ELEMENT:
                return new SsrcInfo(namespace);
            default:
                return new JingleElement(name, namespace);
        }
    }
}
