package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * Sent along a message to the sender's other devices (MPOP): the jids of the message's
 * recipients, so each device can store the message as sent to them. type is "sent".
 */
class MpopExtension(val jids: List<String>, val type: String?) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence {
        val xml = XmlStringBuilder(this)
            .optAttribute("type", type)
            .rightAngleBracket()
        for (jid in jids) {
            xml.element("jid", jid)
        }
        return xml.closeElement(this)
    }

    class Provider : ExtensionElementProvider<MpopExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): MpopExtension {
            val type = parser.getAttributeValue(null, "type")
            val jids = ArrayList<String>()
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.START_TAG && parser.name == "jid") {
                    jids.add(parser.nextText().trim())
                } else if (event == XmlPullParser.END_TAG && parser.depth == initialDepth) {
                    break
                }
            }
            return MpopExtension(jids, type)
        }
    }

    companion object {
        const val ELEMENT = "mpop"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
