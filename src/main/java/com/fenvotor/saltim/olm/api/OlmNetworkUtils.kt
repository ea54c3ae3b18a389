/*
 * Fetches a peer's one-time pre-key from the server, checks its signatures, opens an outbound Olm
 * session from it and then releases sends that were held back; it also uploads this device's own
 * one-time keys. getOneTimeKeyForJid decides under reentrantLock whether a fetch is needed. If one
 * is already under way, or the JID is marked as awaiting an OTK in preferences, the packet ID is
 * queued in messagesToSendOnPreKeyReturn. The fetch runs on a new HandlerThread. Success stores
 * the session and posts SendPacketEvent for the triggering packet and each queued one. A failed
 * response posts PreKeyFailedEvent and marks the JID as awaiting an OTK.
 */
package com.fenvotor.saltim.olm.api

import android.os.Handler
import android.os.HandlerThread

import androidx.compose.runtime.internal.StabilityInferred

import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.olm.JsonUtil
import com.fenvotor.saltim.olm.data.OlmAccountRecordRepository
import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository
import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import com.fenvotor.saltim.olm.model.OlmPreKeyPush

import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import app.util3.JidUtils

import app.chat.JidFormatter

import org.matrix.olm.OlmSession
import org.matrix.olm.OlmUtility

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

import app.events.BroadcastEvents
import app.events.PreKeyFailedEvent
import app.events.SendPacketEvent
import app.events.PreKeysUploadedEvent

/**
 * Both shared collections are touched on caller threads and on the per-request HandlerThread, so
 * every read or write of them here happens while reentrantLock is held.
 */
@StabilityInferred(parameters = 0)
class OlmNetworkUtils(
    private val olmSessionRecordRepository: OlmSessionRecordRepository,
    private val olmAccountRecordRepository: OlmAccountRecordRepository,
) {

    private val TAG = OlmNetworkUtils::class.java.simpleName

    /**
     * Formatted JIDs with a pre-key fetch in flight; a plain list, touched only while
     * reentrantLock is held.
     */
    private val currentlyRequestingJids: MutableList<String> = mutableListOf()
    private val reentrantLock = ReentrantLock()
    /**
     * Keyed by the raw jid passed to getOneTimeKeyForJid (toJid), not the formatted one; values
     * are packet IDs waiting for a session to that peer.
     */
    private val messagesToSendOnPreKeyReturn = ConcurrentHashMap<String, ArrayList<String>>()


    /**
     * Both callers hold reentrantLock, so this get-then-put cannot interleave with the removal in
     * sendMessagesAwaitingPreKey and drop a packet ID.
     */
    private fun addMessageToHashMap(toJid: String, packetId: String) {
        Timber.i("Message to: $toJid with packetId: $packetId added to messages to be sent when pre-key received")

        messagesToSendOnPreKeyReturn[toJid]?.let { packetIds ->
            packetIds.add(packetId)
            messagesToSendOnPreKeyReturn[toJid] = packetIds
        } ?: run {
            messagesToSendOnPreKeyReturn[toJid] = arrayListOf(packetId)
        }
    }

    /**
     * The entry is taken out whole under the lock and posted outside it, so a packet queued after
     * the removal starts a fresh list instead of being lost. Each taken packet ID gets one
     * SendPacketEvent; nothing happens when no entry exists.
     */
    private fun sendMessagesAwaitingPreKey(toJid: String) {
        reentrantLock.lock()
        val packetIds = messagesToSendOnPreKeyReturn.remove(toJid)
        reentrantLock.unlock()
        packetIds?.let {
            Timber.i("Found messages to: $toJid that were awaiting pre-key. Sending now")
            for (packetId in it) {
                EventBus.getDefault().post(SendPacketEvent(toJid, packetId))
            }
        }
    }

    /**
     * Returns at once; the network request runs on its own HandlerThread, and the outcome is
     * reported only through EventBus events.
     */
    fun getOneTimeKeyForJid(jid: String, packetID: String) {

        val toJid = jid
        // formattedJid keys currentlyRequestingJids, the preferences check and the API call; toJid
        // keys the message queue, the stored session and the events.
        val formattedJid = JidFormatter.format(jid).replaceFirst("_at_", "@")
        val preferences = PrefsHelper()

        Timber.i("[LOCK] Taking lock for jid: $formattedJid")
        reentrantLock.lock()

        Timber.v("checking is awaiting OTK JID: $formattedJid")
        // Entries are stored as "<formattedJid>::<suffix>", so a prefix match on "bob@h::" finds
        // any entry for bob@h whatever follows the separator.
        val preferenceSet = PrefsHelper.getStringSet("awaiting_otk_jids")
        if (preferenceSet != null && preferenceSet.isNotEmpty()) {
            val synchronizedPrefSet = Collections.synchronizedSet(preferenceSet)
            for (nodeId in synchronizedPrefSet) {
                if (nodeId.startsWith("$formattedJid::")) {
                    Timber.i("[LOCK]$formattedJid is awaiting an OTK so we aren't requesting again")
                    addMessageToHashMap(toJid, packetID)
                    // The lock is not held in a try/finally, so each early return must release it
                    // itself, as here and below.
                    reentrantLock.unlock()
                    return
                }
            }
        }

        if (currentlyRequestingJids.contains(formattedJid)) {
            Timber.i("[LOCK] Already requesting preKey for: $formattedJid")
            addMessageToHashMap(toJid, packetID)
            reentrantLock.unlock()
            return
        } else if (olmSessionRecordRepository.getSessionByJid(formattedJid) != null) {
            Timber.i("[LOCK] We do have a session for: $formattedJid")
            reentrantLock.unlock()
            return
        } else {
            //We don't have a session and we aren't currently requesting
            currentlyRequestingJids.add(formattedJid)
            reentrantLock.unlock()
            Timber.i("[LOCK] Adding $formattedJid to currently requesting. Releasing lock")
        }

        val handlerThread = HandlerThread("olm_get")
        handlerThread.start()

        val handler = Handler(handlerThread.looper)
        handler.post(Runnable {
            val apiResponse = ApiUtils.apiOlmOtkGet(formattedJid)
            val respBody = apiResponse.body

            try {
                if (apiResponse.isSuccessful) {
                    //Request succeeded
                    val responseString = try {
                        // If the body can't be read, only the in-flight mark is cleared; queued
                        // packet IDs stay in the map until a later success for this peer.
                        respBody!!.string()
                    } catch (e: Exception) {
                        Timber.e(e)
                        reentrantLock.lock()
                        currentlyRequestingJids.remove(formattedJid)
                        reentrantLock.unlock()
                        return@Runnable
                    }

                    Timber.v("OLM: Successfully got olm prekey: response:$responseString")

                    //Create a Kotlin object from response
                    val preKeyGet = JsonUtil.fromJson(
                        responseString,
                        OlmPreKeyGet::class.java
                    )
                    Timber.d("OLM: Successfully received + parsed OLM preKey: $preKeyGet")

                    //Verify the pre_key is valid
                    val olmUtility = OlmUtility()
                    // Checks the identity key, and then the one-time key's public key, against the
                    // peer's Ed25519 fingerprint key.
                    olmUtility.verifyEd25519Signature(preKeyGet.getIdentityKeySignature(),
                        preKeyGet.getFingerprintKey(), preKeyGet.getIdentityKey())

                    olmUtility.verifyEd25519Signature(preKeyGet.getOneTimeKey().getSignature(),
                        preKeyGet.getFingerprintKey(), preKeyGet.getOneTimeKey().getPublicKey())

                    //Init an outbound session
                    val olmSession = OlmSession()

                    Timber.v("OLM: Init'ing outbound session")
                    // The session is built from this device's account, the peer's identity key and
                    // the peer's one-time public key.
                    olmSession.initOutboundSession(olmAccountRecordRepository.getMyAccount(),
                        preKeyGet.getIdentityKey(), preKeyGet.getOneTimeKey().getPublicKey())

                    Timber.v("OLM: Successfully init'd outbound session for jid: $formattedJid")

                    //Save the session to the repository, unless another send's key made one meanwhile: that one stays
                    if (olmSessionRecordRepository.getSessionByJid(JidUtils.stripResource(toJid)) == null) olmSessionRecordRepository.addSession(JidUtils.stripResource(toJid), olmSession)

                    // The packet that triggered the fetch is posted first, then every packet
                    // queued while the fetch ran.
                    EventBus.getDefault().post(SendPacketEvent(toJid, packetID))
                    sendMessagesAwaitingPreKey(toJid)

                } else {
                    //Request failed, couldn't grab preKey
                    Timber.d("OLM: Failed to request preKey for jid: $formattedJid Code: ${apiResponse.code}")
                    // A non-success response also asks for connection details to be refreshed and
                    // reports the failure for this peer.
                    EventBus.getDefault().post(BroadcastEvents.RefreshConnectionDetails())
                    EventBus.getDefault().post(PreKeyFailedEvent(formattedJid))

                    Timber.i("[LOCK] Taking lock for jid: $formattedJid")
                    reentrantLock.lock()
                    currentlyRequestingJids.remove(formattedJid)
                    // Marking the JID as awaiting an OTK makes later calls queue instead of
                    // re-requesting, until OlmPreKeyManager's keys-pushed listener clears the
                    // mark.
                    PrefsHelper.addAwaitingOtkJid(formattedJid)
                    reentrantLock.unlock()
                    Timber.i("[LOCK] Releasing lock for jid: $formattedJid")
                    // Returning here skips the shared cleanup below, which would only repeat the
                    // removal already done; the finally block still closes the response.
                    return@Runnable
                }
            } catch (e: IOException) {
                Timber.e("OLM: Failed to parse preKey JSON into PreKeyGet object. Exception: $e")
                Timber.d("OLM: Failed to request oneTimeKey for jid: $formattedJid. Exception: $e")
                EventBus.getDefault().post(BroadcastEvents.RefreshConnectionDetails())
                EventBus.getDefault().post(PreKeyFailedEvent(formattedJid))
            } finally {
                // Runs on every path out of the try, including the early return@Runnable exits.
                respBody?.close()
                apiResponse.close()
            }

            // Reached after success or an IOException; clears the in-flight mark so a later call
            // may fetch again.
            Timber.i("[LOCK] Taking lock for jid: $formattedJid")
            reentrantLock.lock()
            currentlyRequestingJids.remove(formattedJid)
            reentrantLock.unlock()
            Timber.i("[LOCK] Releasing lock for jid: $formattedJid")

        })
        // quitSafely still runs the already-posted Runnable before the looper stops, so the thread
        // ends once the request finishes.
        handlerThread.quitSafely()
    }

    /**
     * Runs the upload on the caller's thread; completed() is called whether or not the upload
     * succeeded, after the response is closed.
     */
    fun pushOneTimeKeys(push: OlmPreKeyPush, preKeyNetworkOperation:OlmPreKeyManagerJava.PreKeyNetworkOperation) {
        val json = JsonUtil.toJson(push)
        val apiResponse = ApiUtils.apiOlmOtkPut(json)

        if (apiResponse.isSuccessful) {
            Timber.d("OLM: Uploading preKeys Success!!")
            EventBus.getDefault().post(PreKeysUploadedEvent())
        } else {
            Timber.d("OLM: Uploading preKeys Error: %s", apiResponse.message)
        }

        val respBody = apiResponse.body
        respBody?.close()
        apiResponse.close()

        preKeyNetworkOperation.completed()
    }

}
