/*
 * Writes a meta element's fields as attributes; critical is written only when true, which fits the
 * provider's presence check.
 */
package chat.ext

import org.redundent.kotlin.xml.Node

class MetaXmlBuilder(val meta: MetaElement) : (Node) -> Unit {
    override fun invoke(xml: Node) {
        xml.xmlns = "urn:xmpp:saltspace"
        xml.attribute("correlationId", meta.correlationId)
        xml.attribute("handle", meta.handle)
        if (meta.critical) {
            xml.attribute("critical", "true")
        }
    }
}
