package callservices

import app.calls.signaling.MingleExtension
import app.chat.XmppConnectionService
import org.jivesoftware.smack.SmackException
import timber.log.Timber

/** Sends the mingle signals of a peer-to-peer call that carry no session description. */
class MingleMessageService(val xmppConnectionService: XmppConnectionService) {

    /** Tells the caller that this device is ringing. False when it could not be sent. */
    fun initiateAck(peerJid: String, callId: String): Boolean =
        send(peerJid, callId, MingleExtension.MingleAction.INITIATE_ACK, "")

    /** Ends the call. */
    fun terminate(peerJid: String, callId: String): Boolean =
        send(peerJid, callId, MingleExtension.MingleAction.TERMINATE, "TERMINATED")

    /** Declines an incoming call. */
    fun reject(peerJid: String, callId: String): Boolean =
        send(peerJid, callId, MingleExtension.MingleAction.TERMINATE, "REJECTED")

    /** Puts the call on hold ("ON") or resumes it ("OFF"). */
    fun sendHold(peerJid: String, callId: String, hold: Boolean): Boolean =
        send(peerJid, callId, MingleExtension.MingleAction.HOLD, if (hold) "ON" else "OFF")

    private fun send(peerJid: String, callId: String, action: MingleExtension.MingleAction, body: String): Boolean {
        val connection = xmppConnectionService.connection ?: return false
        return try {
            connection.sendStanza(MingleExtension.create(peerJid, callId, null, action, body, HashMap()))
            true
        } catch (e: SmackException.NotConnectedException) {
            Timber.e("Error sending %s: %s", action, e)
            false
        } catch (e: InterruptedException) {
            Timber.e("Error sending %s: %s", action, e)
            false
        }
    }
}
