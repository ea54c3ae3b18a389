package app.voip.call

import app.calls.signaling.CallManager2
import com.fenvotor.saltim.SaltIMApplication
import peerhandler.PeerHandlerService

// Helper class which checks whether there is an active call
// Returns if this client is actively on a call, returning false if not
class CallStateHelper(val peerConnectionHelper: CallManager2,
                      val peerHandlerService: PeerHandlerService) {

    fun isInCall(): Boolean {
        // && binds tighter than ||: an active peer alone counts, otherwise a non-null conference
        // manager must report a conference.
        return peerHandlerService.isInCall(peerConnectionHelper.currentPeer)
                || SaltIMApplication.getInstance().getConferenceManager() != null
                && SaltIMApplication.getInstance().getConferenceManager()!!.isInConference()
    }
}
