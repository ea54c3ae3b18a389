package chat.ext

import org.redundent.kotlin.xml.Node

/**
 * Writes the addresses element: its namespace and one address child per recipient.
 */
class AddressesBuilder(val owner: AddressesExtension) : (Node) -> Unit {
    override fun invoke(xml: Node) {
        xml.xmlns = owner.namespace
        owner.addresses.forEach { xml.addNode(it) }
    }
}
