package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Marks an outgoing message as markable (XEP-0333 chat markers).
 */
class MessageMarkerExtension : ExtensionElement {

    override fun getElementName() = "markable"

    override fun getNamespace() = "urn:xmpp:chat-markers:0"

    override fun toXML(): CharSequence = XmlStringBuilder(this).closeEmptyElement()
}
