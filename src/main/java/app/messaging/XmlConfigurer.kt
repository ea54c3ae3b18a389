package app.messaging

import org.redundent.kotlin.xml.Node

/**
 * Used as a (Node) -> Unit lambda. Every call sets the same fixed attribute.
 */
class XmlConfigurer() : (Node) -> Unit {
    override fun invoke(xml: Node) {
        with(xml) { attribute("djfndjf", "desc") }
    }
}
