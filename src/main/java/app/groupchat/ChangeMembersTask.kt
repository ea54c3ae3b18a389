/*
 * Runnable that sends memberCsv's text to the server to add members to, or remove them from, the
 * group, chosen by add. On success it logs the reply body and posts ChannelUpdatedEvent. On
 * failure it logs and closes the response without posting any event.
 */
package app.groupchat

import com.fenvotor.saltim.api.ApiUtils
import events.ChannelUpdatedEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import okhttp3.Response
import java.io.IOException

class ChangeMembersTask(private val memberCsv: StringBuilder,
                        private val groupJid: String,
                        private val add: Boolean = true) : Runnable {

    override fun run() {

        val response: Response
        if (add) {
            response = ApiUtils.apiAddMembersToGroup(groupJid, memberCsv.toString())
        } else {
            response = ApiUtils.apiRemoveMembersFromGroup(groupJid, memberCsv.toString())
        }

        if (response.isSuccessful) {
            try {
                val body = response.body

                // string() reads the whole body, and an IOException there is logged and skips the
                // event.
                val message = body!!.string()
                Timber.v("changeMembers request response received: $message")
                Timber.d("Successfully " + (if (add) "added" else "removed") + " members from group with id: $groupJid Message: $message")

                EventBus.getDefault().post(ChannelUpdatedEvent())
            } catch (e: IOException) {
                Timber.e(e)
            }

        } else {
            Timber.e("Failed to " + (if (add) "add" else "remove") + " members from group")
            response.close()
        }
    }

}
