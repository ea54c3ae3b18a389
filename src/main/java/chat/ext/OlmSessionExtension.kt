package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser

/**
 * Tags an Olm-encrypted message with the identifier of the session that encrypted it and the
 * stanza id it was sent under.
 */
class OlmSessionExtension(val sessionId: String, val stanzaId: String?) : ExtensionElement {

    override fun getElementName() = ELEMENT

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .attribute("sessionId", sessionId)
        .optAttribute("stanzaId", stanzaId)
        .closeEmptyElement()

    class Provider : ExtensionElementProvider<OlmSessionExtension>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int) = OlmSessionExtension(
            parser.getAttributeValue(null, "sessionId") ?: "",
            parser.getAttributeValue(null, "stanzaId")
        )
    }

    companion object {
        const val ELEMENT = "olmsession"
        const val NAMESPACE = "urn:xmpp:saltim:olmsession"
    }
}
