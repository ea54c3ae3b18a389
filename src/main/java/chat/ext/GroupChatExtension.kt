package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * Marks a message as part of a group chat: the group's jid and the correlation id that every
 * recipient's copy of the message shares.
 */
class GroupChatExtension(
    var groupJid: String?,
    @JvmField var correlationId: String? = null
) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .optAttribute("jid", groupJid)
        .optAttribute("correlationId", correlationId)
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<GroupChatExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = GroupChatExtension(
            parser.getAttributeValue(null, "jid"),
            parser.getAttributeValue(null, "correlationId")
        )
    }

    companion object {
        const val ELEMENT = "groupchat"
        const val NAMESPACE = "urn:xmpp:saltspace"

        /** The correlation id of the message's group chat extension, or null without one. */
        @JvmStatic
        fun getCorrelationId(message: Message): String? =
            message.getExtension<GroupChatExtension>(ELEMENT, NAMESPACE)?.correlationId
    }
}
