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
import org.json.JSONObject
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
    /** The ids of the app's messages with a body that [awaitText] took: a send that arrives twice is here twice. */
    val taken = ArrayList<String>()
    /** The texts of the messages that [awaitText] took and could read. */
    val texts = ArrayList<String>()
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
        // the app may start a second session (a one-time key fetched twice): answer on the one of its latest pre-key message
        if (session == null || (om.mType == 0L && !session!!.matchesInboundSession(om.mCipherText))) session = OlmSession().apply { initInboundSession(olm, om.mCipherText) }
        return session!!.decryptMessage(om)
    }

    /** An outbound session on one of [to]'s one-time keys from the portal (the peer writes first). */
    fun openSession(to: String) {
        val keys = SignedIn.servers().takeOneTimeKey(to)!!
        session = OlmSession().apply { initOutboundSession(olm, keys["identity_key"].asString, keys["one_time_key"].asJsonObject["public_key"].asString) }
    }

    /**
     * The text and the attachment-ex JSON (null without one) of a message from the app: a one-device
     * Olm message (body, then the JSON, on the Olm session), or a multicast one (both AES-encrypted
     * with the key Olm-encrypted in the addresses).
     */
    fun open(m: Message): Pair<String, String?> {
        val xml = m.toXML().toString()
        val attachment = if (xml.contains("<attachment-ex")) xml.substringAfter("<attachment-ex").substringAfter(">").substringBefore("</attachment-ex>") else null
        if (m.body.startsWith("?OLM")) return olmDecrypt(m.body) to attachment?.let { olmDecrypt(it) }
        val key = olmDecrypt(xml.substringAfter("<addresses").substringAfter("<key>").substringBefore("</key>").trim())
        fun aes(text: String) = String(AES256JNCryptor().decryptData(Base64.getDecoder().decode(text), key.toCharArray()))
        return aes(m.body) to attachment?.let { aes(it) }
    }

    /** The text of a message from the app. */
    fun read(m: Message): String = open(m).first

    /** Waits until a message from the app reads [text]; returns it. */
    fun awaitText(text: String, seconds: Int = 30): Message {
        var hit: Message? = null
        SignedIn.until("the peer reads '$text'", seconds) {
            val m = inbox.poll()?.also { if (it.body != null) taken.add(it.stanzaId) }
            if (m?.body != null && runCatching { read(m) }.getOrNull()?.also { texts.add(it) } == text) hit = m
            hit != null
        }
        return hit!!
    }

    /** Waits until a message from the app carries an attachment; returns its text and attachment-ex JSON. */
    fun awaitAttachment(seconds: Int = 60): Pair<String, JSONObject> {
        var hit: Pair<String, String?>? = null
        SignedIn.until("an attachment reaches the peer", seconds) {
            val m = inbox.poll()
            if (m?.body != null) hit = runCatching { open(m) }.getOrNull()?.takeIf { it.second != null }
            hit != null
        }
        return hit!!.first to JSONObject(hit!!.second!!)
    }

    private fun olmEncrypt(text: String) = session!!.encryptMessage(text).let { (if (it.mType == 0L) "?OLM:P" else "?OLM:M") + it.mCipherText }

    /**
     * Sends [text] to [to] as a one-device client does: the Olm message as the body; [extensions] ride
     * along; an [attachmentJson] goes in an attachment-ex, Olm-encrypted after the body on the same session.
     */
    fun send(to: String, text: String, vararg extensions: ExtensionElement, attachmentJson: String? = null): Message {
        val m = Message(JidCreate.from(to), Message.Type.chat)
        m.body = olmEncrypt(text)
        if (attachmentJson != null) m.addExtension(StandardExtensionElement.builder("attachment-ex", "urn:xmpp:saltspace").setText(olmEncrypt(attachmentJson)).build())
        m.addExtension(StandardExtensionElement.builder("olmsession", "urn:xmpp:saltim:olmsession")
            .addAttribute("sessionId", session!!.sessionIdentifier()).addAttribute("stanzaId", m.stanzaId).build())
        for (e in extensions) m.addExtension(e)
        peer.connection.sendStanza(m)
        return m
    }
}
