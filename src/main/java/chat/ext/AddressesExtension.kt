/*
 * Builds an XMPP extended-addressing element that holds a list of bcc address nodes, each with a
 * jid attribute and a key child element. add appends entries, findOwnAddress looks one up by the
 * current full jid, and toXML renders the element through AddressesBuilder.
 */
package chat.ext

import androidx.compose.runtime.internal.StabilityInferred
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smackx.address.packet.MultipleAddresses
import org.redundent.kotlin.xml.Node
import org.redundent.kotlin.xml.xml
import app.chat.JidHolder

@StabilityInferred(parameters = 0)
class AddressesExtension : ExtensionElement {
    @StabilityInferred(parameters = 0)
    class VelvatorAddress(
        var jid: String,
        var key: String
    ) : Node("address") {

        /**
         * Attributes and the key child are written once, at construction, so later changes to jid
         * or key show in toString but not in the XML. Surrounding whitespace is trimmed from the
         * key text.
         */
        init {
            attribute("type", MultipleAddresses.Type.bcc)
            attribute("node", "")
            attribute("jid", jid)
            attribute("desc", "")

            val kel = xml("key") {
                val encodedKey = key.trim()
                text(encodedKey)
            }
            addNode(kel)
        }

        constructor() : this("", "")

        override fun toString(): String {
            return "[VelvatorAddress jid:$jid key:$key]"
        }


    }

    val addresses: ArrayList<VelvatorAddress> = ArrayList()


    fun add(jid: String, key: String) {
        addresses += VelvatorAddress(jid, key)
    }


    /**
     * Returns the first address whose jid exactly equals the current full jid, or null if none
     * matches.
     */
    fun findOwnAddress(): VelvatorAddress? {
        return addresses.find { a ->
            JidHolder.getFullJid() == a.jid
        }
    }

    override fun getElementName(): String {
        return "addresses"
    }

    override fun getNamespace(): String {
        return "http://jabber.org/protocol/address"
    }


    override fun toXML(): CharSequence {
        return xml(
            "addresses",
            init = AddressesBuilder(
                this
            )
        ).toString()
    }


}
