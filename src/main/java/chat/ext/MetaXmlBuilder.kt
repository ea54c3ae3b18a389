package chat.ext

import xmlbuilder.XmlBuilder

/**
 * Writes critical only when true. An absent attribute reads back as false, and any present value
 * reads back as true.
 */
class MetaXmlBuilder(val meta: MetaElement) : (XmlBuilder) -> Unit {
    override fun invoke(xml: XmlBuilder) {
        xml.namespace("urn:xmpp:saltspace")
        xml.attribute(meta.correlationId, "correlationId")
        xml.attribute(meta.handle, "handle")
        if (meta.critical) {
            xml.attribute("true", "critical")
        }
    }
}
