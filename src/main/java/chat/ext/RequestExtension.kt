package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * A group action ("gaction"): the action type, such as "forward", "recording" or "screenshot",
 * and a count kept as text (how many messages were forwarded), empty when none was sent.
 */
class RequestExtension(val type: String?, val count: String) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .optAttribute("type", type)
        .attribute("count", count)
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<RequestExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = RequestExtension(
            parser.getAttributeValue(null, "type"),
            parser.getAttributeValue(null, "count") ?: ""
        )
    }

    companion object {
        const val ELEMENT = "gaction"
        const val NAMESPACE = "urn:xmpp:saltspace"
    }
}
