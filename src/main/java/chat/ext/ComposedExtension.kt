/*
 * The time travels as the time attribute of an empty composed element, which the Provider reads
 * back. A null composedTime writes no attribute, and parsing then yields null, so a missing time
 * and an unreadable time look the same to receivers.
 */
package chat.ext

import java.util.Date
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jxmpp.util.XmppDateTime
import org.xmlpull.v1.XmlPullParser

/**
 * The time the sender composed a message, as an XEP-0082 timestamp; null when the received value
 * cannot be read.
 */
class ComposedExtension(val composedTime: Date?) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .optAttribute("time", composedTime?.let { XmppDateTime.formatXEP0082Date(it) })
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<ComposedExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): ComposedExtension {
            val time = parser.getAttributeValue(null, "time")
            return ComposedExtension(
                try {
                    // Any failure to parse the text gives a null time instead of failing the whole
                    // stanza.
                    if (time == null) null else XmppDateTime.parseDate(time)
                } catch (e: Exception) {
                    null
                }
            )
        }
    }

    companion object {
        const val ELEMENT = "composed"
        const val NAMESPACE = "urn:xmpp:saltim:created"
    }
}
