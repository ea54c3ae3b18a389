/*
 * Builds an alert XML element in the CAP namespace that carries the channel, the upper-cased
 * severity and the identifier, followed by the AlertInfo XML. When the sender is JidHolder's full
 * JID and encrypted is false, the info XML is replaced by a channel-encrypted CipherValue.
 */
package app.chat

import com.fenvotor.saltim.broadcast.ChannelKeyManager
import java.util.Locale

/**
 * Represents a CAP alert stanza
 */
class AlertStanza(val info: AlertInfo, val sender: String, val identifier: String,
                  val channel: String, val encrypted: Boolean) {
    fun toXml(): String {
        return if (sender == JidHolder.getFullJid()) { // have sent this message
            if (encrypted) {
                "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channel' severity='${info.severity.uppercase(Locale.getDefault())}'>" +
                        "<identifier>$identifier</identifier>${info.toXml()}</alert>"
            } else {
                // ChannelKeyManager encrypts the info XML bytes for this channel, and the result
                // is inserted as the CipherValue text.
                val key = ChannelKeyManager.encrypt(channel, info.toXml().toByteArray())
                "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channel' severity='${info.severity.uppercase(Locale.getDefault())}'>" +
                        "<identifier>$identifier</identifier><EncryptedData><CipherData><CipherValue>$key</CipherValue></CipherData></EncryptedData></alert>"
            }
        } else {
            "<alert xmlns='http://www.incident.com/cap/1.0' channel='$channel' severity='${info.severity.uppercase(Locale.getDefault())}'>" +
                    "<identifier>$identifier</identifier>${info.toXml()}</alert>"
        }
    }
}
