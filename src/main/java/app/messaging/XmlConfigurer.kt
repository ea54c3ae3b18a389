package app.messaging

import vi.b_2

/**
 * Used as a (b_2) -> Unit lambda. Every call passes the same two fixed strings to b.
 */
class XmlConfigurer() : (b_2) -> Unit {
    override fun invoke(xml: b_2) {
        with(xml) { b("djfndjf", "desc") }
    }
}
