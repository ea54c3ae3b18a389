package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.redundent.kotlin.xml.xml
import org.xmlpull.v1.XmlPullParser

/**
 * Marks a message as an edit of an earlier one; editedTime is the time of the edit as the sender
 * stores it.
 */
class MessageSession : ExtensionElement {

    var editedTime = ""

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence {
        return xml(ELEMENT, init = EditedTimeXmlBuilder(this)).toString(false)
    }

    class Provider : ExtensionElementProvider<MessageSession>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = MessageSession().apply {
            editedTime = parser.getAttributeValue(null, "editedTime") ?: ""
        }
    }

    companion object {
        const val ELEMENT = "messageEdit"
        const val NAMESPACE = "jabber:client"
    }
}
