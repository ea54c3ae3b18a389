/*
 * Manages this device's Olm account and the Olm sessions used to decrypt incoming messages. init
 * creates and stores an account when the account repository has none, and the inbound-session
 * builders read that account to start a session from a message body or an address key. Sessions
 * are looked up by JID in the session repository. decryptPrekey writes the session back after
 * decrypting, while decrypt leaves the stored record as it is. A decryption failure raised as
 * OlmException comes back as null rather than being thrown.
 */
package com.fenvotor.saltim.olm.service

import app.olm.OlmMessageUtils
import chat.ext.AddressesExtension
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.OlmAccountRecord
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmException
import org.matrix.olm.OlmManager
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmSession
import timber.log.Timber

class OlmService(
    private val olmSessionRecordRepository: OlmSessionRecordRepository,
    private val olmAccountRecordRepository: OlmAccountRecordRepository
) {

    companion object {
        const val TAG = "OlmService"
        const val FILTER = "[OLM]"
    }

    private val olmManager = OlmManager()

    private fun createOlmAccount() {
        // The new account is stored through the account repository as this device's account, which
        // hasAccount and getMyAccount then read.
        val olmAccount = OlmAccount()
        OlmAccountRecord().setAccount(olmAccount)
        olmAccountRecordRepository.setMyAccount(olmAccount)
    }

    private fun createOlmMessage(body: String): OlmMessage {
        return OlmMessage().also {
            // The body must be set first, since extractPayload reads it from the message; the
            // cipher text is then replaced by the payload as text, or by null when no payload is
            // found.
            it.mCipherText = body
            it.mCipherText = OlmMessageUtils.extractPayload(it)?.let { payload -> String(payload) }
            it.mType = 1L
        }
    }

    private fun createOlmMessage(message: Message2): OlmMessage {
        return createOlmMessage(message.body)
    }

    private fun getMyAccount() = olmAccountRecordRepository.getMyAccount()

    private fun hasAccount() = getMyAccount() != null

    private fun updateSessionRecord(session: OlmSession) {
        olmSessionRecordRepository.updateOlmRecord(session)
    }

    fun decrypt(
        olmSession: OlmSession,
        olmMessage: OlmMessage
    ): String? {
        return try {
            // Only OlmException is turned into null, and the stored session record is not updated
            // on this path.
            olmSession.decryptMessage(olmMessage)
        } catch (e: OlmException) {
            null
        }
    }

    fun decryptPrekey(
        olmSession: OlmSession,
        olmMessage: OlmMessage
    ): String? {
        return try {
            // The session is written back only after a successful decrypt, so a failed attempt
            // leaves the stored record unchanged.
            olmSession.decryptMessage(olmMessage).also {
                updateSessionRecord(olmSession)
            }
        } catch (e: OlmException) {
            null
        }
    }

    fun getOlmSession(jid: String): OlmSession? {
        return olmSessionRecordRepository.getSessionByJid(jid)
    }

    /**
     * True only when the repository returns a session for this JID.
     */
    fun hasSession(jid: String): Boolean = getOlmSession(jid)?.run { true } ?: false

    fun init() {
        Timber.i("$FILTER initialising")
        Timber.i("$FILTER Library version: ${olmManager.olmLibVersion}")
        Timber.i("$FILTER SDK version: ${olmManager.version}")

        // Check if we've got an OLM account for this device yet, if not create one
        if (!hasAccount()) {
            Timber.i("$FILTER No existing OLM account found. Creating...")

            try {
                // A failure here is only logged and not rethrown, so init returns normally whether
                // or not an account was created.
                createOlmAccount()
            } catch (e: Exception) {
                Timber.e("$FILTER failed to create OLM account: $e")
            }
        }

        Timber.i("$FILTER initialisation complete")
    }

    fun initNewInboundVelvatorSession(address: AddressesExtension.VelvatorAddress): OlmSession {
        // The velvator key is parsed like a message body to get the cipher text.
        val olmMessage = createOlmMessage(address.key)
        return OlmSession().apply {
            // The session is built from this device's account and the extracted cipher text, and
            // it is returned without being saved to the session repository.
            initInboundSession(getMyAccount(), olmMessage.mCipherText)
        }
    }

    fun initNewInboundSession(message: Message2): OlmSession {
        val olmMessage = createOlmMessage(message)
        return OlmSession().apply {
            // This works like the address path but takes the message body as input; the caller
            // must persist the session, which decryptPrekey does after a successful decrypt.
            initInboundSession(getMyAccount(), olmMessage.mCipherText)
        }
    }
}
