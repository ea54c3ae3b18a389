package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * The message key encrypted for the compliance archive, with the fingerprint of the compliance
 * key it was encrypted to.
 */
class ComplianceExtension(val encryptedKey: String, val fingerprint: String) : ExtensionElement {

    override fun getElementName() = "compliance"

    override fun getNamespace() = "urn:xmpp:saltim:compliance"

    override fun toXML(): CharSequence = XmlStringBuilder(this)
        .attribute("fingerprint", fingerprint)
        .rightAngleBracket()
        .escape(encryptedKey)
        .closeElement(this)
}
