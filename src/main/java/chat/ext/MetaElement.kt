/*
 * Carries a correlation id, a handle and a critical flag as a meta extension. toXML passes
 * attribute writing to MetaXmlBuilder, and the provider reads the attributes back, logging
 * failures instead of throwing.
 */
package chat.ext

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber
import org.redundent.kotlin.xml.xml

class MetaElement : ExtensionElement {

    var correlationId = ""
    var handle = ""
    var critical = false

    override fun getElementName() = "meta"

    override fun getNamespace() = "urn:xmpp:saltspace"

    override fun toXML(): CharSequence {
        return xml("meta", init = MetaXmlBuilder(this)).toString()
    }

    class MetaProvider : ExtensionElementProvider<MetaElement>() {
        override fun parse(parser: XmlPullParser, initialDepth: Int): MetaElement {
            val meta = MetaElement()

            try {
                // Assigning a missing attribute to the non-null String throws, which is caught
                // here and leaves correlationId empty.
                meta.correlationId = parser.getAttributeValue(null, "correlationId")
            } catch (e: Exception) {
                Timber.e("Failed to parse meta extension: $e")
            }

            try {
                // A missing handle throws before the critical check, so critical then also stays
                // false.
                meta.handle = parser.getAttributeValue(null, "handle")


                // Only presence counts, so critical="false" still sets the flag to true.
                if (parser.getAttributeValue(null, "critical") != null) {
                    meta.critical = true
                }
            } catch (e: Exception) {
                Timber.e("Failed to parse meta extension: $e")
            }

            return meta
        }
    }
}
