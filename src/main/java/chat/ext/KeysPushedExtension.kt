package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Payload of the item published to the account's own pubsub node after new one-time keys were
 * uploaded.
 */
class KeysPushedExtension : ExtensionElement {

    override fun getElementName() = "keys_pushed"

    override fun getNamespace() = "urn:xmpp:saltim:olm"

    override fun toXML(): CharSequence = XmlStringBuilder(this).closeEmptyElement()
}
