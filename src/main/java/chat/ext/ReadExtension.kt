/*
 * Turns a read receipt into an empty read element in its own namespace and back. toXML always
 * writes id, and adds time (as an XEP-0082 date), jid and type only when they are non-null.
 * Provider reads the same four attributes from the element it is handed.
 */
package chat.ext

import java.util.Date
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jxmpp.util.XmppDateTime
import org.xmlpull.v1.XmlPullParser

/**
 * A read receipt: id of the message read, when it was read and the jid of the conversation it
 * belongs to. type is "broadcast" for a broadcast read on another device.
 */
class ReadExtension(
    val time: Date?,
    val id: String,
    val relatedJid: String?,
    val type: String? = null
) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .attribute("id", id)
        .optAttribute("time", time?.let { XmppDateTime.formatXEP0082Date(it) })
        .optAttribute("jid", relatedJid)
        .optAttribute("type", type)
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<ReadExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): ReadExtension {
            val time = parser.getAttributeValue(null, "time")
            // A missing id becomes "" because id is non-null.
            return ReadExtension(
                try {
                    // A time that fails to parse gives a null time instead of an exception, so the
                    // receipt is still read for its id.
                    if (time == null) null else XmppDateTime.parseDate(time)
                } catch (e: Exception) {
                    null
                },
                parser.getAttributeValue(null, "id") ?: "",
                parser.getAttributeValue(null, "jid"),
                parser.getAttributeValue(null, "type")
            )
        }
    }

    companion object {
        const val ELEMENT = "read"
        const val NAMESPACE = "urn:xmpp:saltim:read"
    }
}
