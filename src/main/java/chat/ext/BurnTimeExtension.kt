package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * A burn time in seconds, carried as the text of a burnTime element in the jabber:client
 * namespace; -1 when the text is not a number.
 */
class BurnTimeExtension(val burnTime: Int) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .rightAngleBracket()
        .append(burnTime.toString())
        .closeElement(this)

    class Provider : ExtensionElementProvider<BurnTimeExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) =
            BurnTimeExtension(parser.nextText().trim().toIntOrNull() ?: -1)
    }

    companion object {
        const val ELEMENT = "burnTime"
        const val NAMESPACE = "jabber:client"
    }
}
