package chat.ext

import xmlbuilder.XmlBuilder

/**
 * Adds the session's editedTime as an attribute in the jabber:client namespace.
 */
class EditedTimeXmlBuilder(val owner: MessageSession) : (XmlBuilder) -> Unit {
    override fun invoke(xml: XmlBuilder) {
        xml.namespace("jabber:client")
        xml.attribute(owner.editedTime, "editedTime")
    }
}
