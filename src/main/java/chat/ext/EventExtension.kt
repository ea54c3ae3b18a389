package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * An account event from the server; an empty type (no type attribute) tells that the account's
 * number of devices changed.
 */
class EventExtension(val type: String) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .optAttribute("type", type.ifEmpty { null })
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<EventExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) =
            EventExtension(parser.getAttributeValue(null, "type") ?: "")
    }

    companion object {
        const val ELEMENT = "event"
        const val NAMESPACE = "urn:xmpp:saltim:event"
    }
}
