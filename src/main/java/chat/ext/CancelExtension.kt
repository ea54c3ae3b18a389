package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * Asks the other devices to cancel an alert: type is a ConversationType value, id the broadcast's
 * packet id or the conference call id, reason a BroadcastCancelReason code.
 */
class CancelExtension(val type: String?, val id: String?, val reason: Int? = null) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence {
        val xml = XmlStringBuilder(this)
            .optAttribute("type", type)
            .optAttribute("id", id)
        if (reason != null) {
            xml.attribute("reason", reason.toString())
        }
        return xml.closeEmptyElement()
    }

    class Provider : ExtensionElementProvider<CancelExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = CancelExtension(
            parser.getAttributeValue(null, "type"),
            parser.getAttributeValue(null, "id"),
            parser.getAttributeValue(null, "reason")?.toIntOrNull()
        )
    }

    companion object {
        const val ELEMENT = "cancel"
        const val NAMESPACE = "urn:xmpp:saltim:cancel"
    }
}
