/*
 * All three values go out as optional attributes of an empty forwarded element, and the Provider
 * reads the same attribute names back, so each null value is omitted on send and comes back as
 * null.
 */
package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * Marks a message as forwarded: who forwarded it and from which channel.
 */
class ForwardedExtension(val sender: String?, val senderName: String?, val channelName: String?) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    /**
     * optAttribute skips null values, so an extension with all three values null writes a bare
     * element that still parses.
     */
    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .optAttribute("sender", sender)
        .optAttribute("senderName", senderName)
        .optAttribute("channelName", channelName)
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<ForwardedExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = ForwardedExtension(
            parser.getAttributeValue(null, "sender"),
            parser.getAttributeValue(null, "senderName"),
            parser.getAttributeValue(null, "channelName")
        )
    }

    companion object {
        const val ELEMENT = "forwarded"
        const val NAMESPACE = "urn:xmpp:saltim:forwarded"
    }
}
