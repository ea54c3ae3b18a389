package app.invite

import android.os.AsyncTask
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Invite
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import roster.RosterManager
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber
import java.io.IOException

/**
 * Answers an invitation on the server: "accept" or "reject" one received, "revoke" one sent or a
 * contact, or "resend" one sent. Once the server takes it, the local invite is updated and the
 * roster synced, so an accepted contact appears and a revoked one goes.
 */
class InviteResponseTask(private val contactPoint: String, private val action: String) : AsyncTask<Void, Void, Boolean>() {

    /** A sent invitation's positive button: true sends it again, false revokes it. */
    constructor(contactPoint: String, resend: Boolean) : this(contactPoint, if (resend) "resend" else "revoke")

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: Void?): Boolean {
        Thread.currentThread().name = "Salt-AT-InviteResponse"
        val body = JSONObject().put("jid", contactPoint).put("action", action).toString()
        return try {
            ApiUtils.apiUpdateInvite(body).use { it.isSuccessful }
        } catch (e: IOException) {
            Timber.e("Failed to send invite response: $e")
            false
        }
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: Boolean) {
        if (!result) return
        when (action) {
            "accept" -> Invite.getInvitesForJid(contactPoint)?.let { it.verified = true; Invite.update(it) }
            "reject", "revoke" -> Invite.remove(contactPoint)
        }
        EventBus.getDefault().post(InvitesUpdatedEvent())
        RosterManager.requestRoster(SaltIMApplication.getInstance().applicationContext, null)
    }
}
