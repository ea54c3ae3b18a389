/*
 * Adds the session's edited time as an editedTime attribute in the jabber:client namespace.
 */
package chat.ext

import org.redundent.kotlin.xml.Node

class EditedTimeXmlBuilder(val owner: MessageSession) : (Node) -> Unit {
    override fun invoke(xml: Node) {
        xml.xmlns = "jabber:client"
        xml.attribute("editedTime", owner.editedTime)
    }
}
