package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * A burn request or burn setting. With a type it asks the recipient to burn a message
 * (messageType/messageId), a conversation (groupJid, contactJid) or call logs (callId); burnTime is
 * the burn delay in seconds that a message carries, -1 when it has none.
 */
class BurnExtension(
    val burnType: String?,
    val messageType: String?,
    val messageId: String?,
    val groupJid: String?,
    val contactJid: String?,
    val callId: String?,
    val deleteRemote: Boolean,
    val burnTime: Int
) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence {
        val xml = XmlStringBuilder(this)
            .optAttribute("type", burnType)
            .optAttribute("messageType", messageType)
            .optAttribute("messageId", messageId)
            .optAttribute("groupJid", groupJid)
            .optAttribute("contactJid", contactJid)
            .optAttribute("callId", callId)
        if (deleteRemote) {
            xml.attribute("deleteRemote", "true")
        }
        if (burnTime != -1) {
            xml.attribute("burnTime", burnTime.toString())
        }
        return xml.closeEmptyElement()
    }

    open class Builder {
        var type: String? = null
        var messageType: String? = null
        var messageId: String? = null
        var groupJid: String? = null
        var contactJid: String? = null
        var callId: String? = null
        var deleteRemote = false
        var burn = -1

        fun build() = BurnExtension(type, messageType, messageId, groupJid, contactJid, callId, deleteRemote, burn)
    }

    /** The builder the message senders use for call burns and burn settings. */
    class MessageBuilder : Builder()

    class Provider : ExtensionElementProvider<BurnExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): BurnExtension {
            fun attr(name: String): String? = parser.getAttributeValue(null, name)
            return BurnExtension(
                attr("type"), attr("messageType"), attr("messageId"), attr("groupJid"),
                attr("contactJid"), attr("callId"), attr("deleteRemote").toBoolean(),
                attr("burnTime")?.toIntOrNull() ?: -1
            )
        }
    }

    companion object {
        const val ELEMENT = "burn"
        const val NAMESPACE = "urn:xmpp:saltim:burn"
    }
}
