/*
 * Defines the call-signalling payload that rides on XMPP messages as a `mingle` element, holding a
 * message id, an optional conference id, an action, a text body and extra attributes. `create`
 * wraps a new extension in a Message with subject "signalling". `toXML` writes the element as it
 * goes out, and `MingleParser` rebuilds an extension from incoming XML. The two shared filters
 * split received messages by whether `conferenceId` is null: peer-to-peer calls have none,
 * conference calls have one.
 */
package app.calls.signaling;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MingleExtension implements ExtensionElement {
    public static final String ELEMENT_NAME = "mingle";
    public static final String NAMESPACE = "http://www.saltim.com/sm";
    /**
     * Shared filter instances: the no-conference one accepts mingle messages whose `conferenceId`
     * is null, and the conference one accepts those where it is set.
     */
    public static final NoConferenceFilter noConferenceFilter = new NoConferenceFilter();
    public static final ConferenceFilter conferenceFilter = new ConferenceFilter();
    public final String messageId;
    public final String conferenceId;
    public final MingleAction action;
    public final String body;
    /**
     * Fixed to "true" by the constructor and written into both the `want_apns` and
     * `simultaneous_avoidance` attributes.
     */
    public final String enabled;
    /**
     * Each entry becomes one more XML attribute in `toXML`; after parsing, the map always holds
     * "video".
     */
    public final HashMap<String, String> extraAttributes = new HashMap<>();

    public MingleExtension(final String messageId, final String conferenceId, final MingleAction action, final String body) {
        this.messageId = messageId;
        this.conferenceId = conferenceId;
        this.action = action;
        this.body = body;
        this.enabled = "true";
    }

    /** The call id of a peer-to-peer call's signal (its message id). */
    public String getPeerId() {
        return messageId;
    }

    /** The signal's payload: a session description, an ICE candidate, or a reason. */
    public String getMessage() {
        return body;
    }

    /**
     * Returns the live map, so changes made through it appear in later `toXML` output.
     */
    public HashMap<String, String> getAttributes() {
        return extraAttributes;
    }

    /** "true": the sender settles simultaneous calls between the same two users. */
    public String getSimultaneous() {
        return enabled;
    }

    /**
     * Entries are copied into the extension's own map, so later changes to the caller's map don't
     * reach the message; a null or empty map adds nothing.
     */
    public static Message create(final String jid, final String messageId, final String conferenceId,
                                 final MingleAction action, final String payload,
                                 final HashMap<String, String> extraAttributes) {
        Message message = new Message();
        message.setTo(jid);
        message.setSubject("signalling");
        MingleExtension mingle = new MingleExtension(messageId, conferenceId, action, payload);
        if (extraAttributes != null && !extraAttributes.isEmpty()) {
            for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                mingle.extraAttributes.put(key, value);
            }
        }
        message.addExtension(mingle);
        return message;
    }

    @Override
    public final String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML() {
        StringBuilder xml = new StringBuilder();
        // For example, id "a1" with OFFER gives `<mingle xmlns='…' id='a1' action='OFFER'
        // want_apns='true' simultaneous_avoidance='true'`; the action is written by its enum name,
        // which the parser's `valueOf` reads back.
        xml.append(String.format("<%s xmlns='%s' id='%s' action='%s' want_apns='%s' simultaneous_avoidance='%s'", ELEMENT_NAME, NAMESPACE, StringUtils.escapeForXml(messageId), action, enabled, enabled));
        if (conferenceId != null) {
            // Left out when null, so the parser gets null back and the message goes to the
            // no-conference filter.
            xml.append(" conference_id='" + StringUtils.escapeForXml(conferenceId) + "'");
        }
        for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
            xml.append(" ");
            // Keys are appended verbatim and only values are escaped, so keys must already be
            // valid XML attribute names.
            xml.append(entry.getKey());
            xml.append("='");
            xml.append(StringUtils.escapeForXml(entry.getValue()));
            xml.append("'");
        }
        xml.append(">");
        xml.append(String.format("%s</%s>", StringUtils.escapeForXml(body), ELEMENT_NAME));
        return xml.toString();
    }

    public enum MingleAction {
        INITIATE,
        INITIATE_ACK,
        OFFER,
        ANSWER,
        TRANSPORT_INFO,
        TERMINATE,
        ANSWER_ACK,
        MISSED_CALL,
        HOLD,
        MUTED,
        CAMERA
    }

    public static final class MingleParser extends ExtensionElementProvider {

        @Override
        public final Element parse(final XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            String body = null;
            final String messageId = parser.getAttributeValue(null, "id");
            final String conferenceId = parser.getAttributeValue(null, "conference_id");
            // The attribute must exactly match a constant name, as `toXML` writes it; a missing or
            // unknown action makes `valueOf` throw, which fails the parse.
            final MingleAction action = MingleAction.valueOf(parser.getAttributeValue(null, "action"));
            // On sending, "video" reaches the XML only as an extra attribute, so this reads back
            // what `create` was given under that key.
            final String payloadAttr = parser.getAttributeValue(null, "video");
            // The parser starts on the mingle start tag, so the loop's first `next()` moves into
            // its content.
            int eventType = XmlPullParser.START_TAG;
            // read up to the closing mingle tag, keeping the last text seen as the body
            while (!(eventType == XmlPullParser.END_TAG
                    && parser.getName().equals(ELEMENT_NAME))) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    body = parser.getText();
                }
            }
            MingleExtension mingle = new MingleExtension(messageId, conferenceId, action, body);
            // Defaults to "0" when the attribute is absent, so parsed extensions always carry a
            // "video" entry.
            final String payload = payloadAttr != null ? payloadAttr : "0";
            mingle.extraAttributes.put("video", payload);
            return mingle;
        }
    }
}
