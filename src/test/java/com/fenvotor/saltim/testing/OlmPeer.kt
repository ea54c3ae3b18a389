package com.fenvotor.saltim.testing


import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.cryptonode.jncryptor.AES256JNCryptor
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jxmpp.jid.impl.JidCreate
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

/**
 * A plain Smack peer (SignedIn.peer) that publishes Olm keys and reads and writes the app's
 * messages: body AES-encrypted (RNCryptor) with a per-message key, and that key Olm-encrypted for
 * each recipient in the XEP-0033 addresses.
 */
class OlmPeer(alias: String) {
    val peer = SignedIn.peer(alias)
    val jid: String get() = peer.account.jid
    val olm = OlmAccount()
    val inbox = LinkedBlockingQueue<Message>()
    var session: OlmSession? = null
    init {
        olm.generateOneTimeKeys(5)
        val curve = olm.identityKeys()["curve25519"]!!
        val keys = JsonArray()
        var n = 1
        for ((_, k) in olm.oneTimeKeys()["curve25519"]!!) keys.add(JsonObject().apply {
            addProperty("id", n++); addProperty("public_key", k); addProperty("signature", olm.signMessage(k)) })
        olm.markOneTimeKeysAsPublished()
        SignedIn.servers().putOneTimeKeys(jid, JsonObject().apply {
            addProperty("identity_key", curve); addProperty("identity_key_signature", olm.signMessage(curve))
            addProperty("fingerprint_key", olm.identityKeys()["ed25519"]); add("one_time_keys", keys) })
        peer.connection.addAsyncStanzaListener({ inbox.add(it as Message) }, { it is Message })
    }

    private fun olmDecrypt(wire: String): String {
        val om = OlmMessage().apply { mCipherText = wire.substring(6); mType = if (wire[5] == 'P') 0 else 1 }
        if (session == null) session = OlmSession().apply { initInboundSession(olm, om.mCipherText) }
        return session!!.decryptMessage(om)
    }

    /** The text of a message from the app, and the message. */
    fun read(m: Message): String {
        val key = m.toXML().toString().substringAfter("<addresses")
            .substringAfter("<key>").substringBefore("</key>").trim()
        return String(AES256JNCryptor().decryptData(Base64.getDecoder().decode(m.body), olmDecrypt(key).toCharArray()))
    }

    /** Waits until a message from the app reads [text] (the app may send a message more than once); returns it. */
    fun awaitText(text: String, seconds: Int = 30): Message {
        var hit: Message? = null
        SignedIn.until("the peer reads '$text'", seconds) {
            val m = inbox.poll()
            if (m?.body != null && runCatching { read(m) }.getOrNull() == text) hit = m
            hit != null
        }
        return hit!!
    }

    /** Sends [text] to [to] as a one-device client does: the Olm message as the body; [extensions] ride along. */
    fun send(to: String, text: String, vararg extensions: ExtensionElement): Message {
        val om = session!!.encryptMessage(text)
        val m = Message(JidCreate.from(to), Message.Type.chat)
        m.body = (if (om.mType == 0L) "?OLM:P" else "?OLM:M") + om.mCipherText
        m.addExtension(StandardExtensionElement.builder("olmsession", "urn:xmpp:saltim:olmsession")
            .addAttribute("sessionId", session!!.sessionIdentifier()).addAttribute("stanzaId", m.stanzaId).build())
        for (e in extensions) m.addExtension(e)
        peer.connection.sendStanza(m)
        return m
    }
}
