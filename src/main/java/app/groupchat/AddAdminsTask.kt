/*
 * Sends one admin-change request for a group and reports the outcome. A caller builds the JSON
 * body and runs this on a worker thread. A successful response leads to a member refresh through
 * changeMembersAsync. A non-success status, or an IOException while reading the body, posts
 * GroupAdminsUpdateFailedEvent carrying the same admin jids.
 */
package app.groupchat

import app.events.GroupAdminsUpdateFailedEvent
import com.fenvotor.saltim.api.ApiUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.util.Locale

class AddAdminsTask : Runnable {

    private val groupJid: String?
    private val networkUtils: GroupChatNetworkUtils
    private val adminJids: List<String>
    private val jsonBody: JSONObject

    constructor(groupJid: String?, jsonBody: JSONObject, networkUtils: GroupChatNetworkUtils, adminJids: List<String>) {
        this.groupJid = groupJid
        this.jsonBody = jsonBody
        this.networkUtils = networkUtils
        this.adminJids = adminJids
    }

    override fun run() {
            val response = ApiUtils.apiAddGroupAdmins(groupJid!!, jsonBody.toString())
            if (response.isSuccessful) {
                try {
                    // Reading the body as a string consumes it, and the IOException caught below
                    // can come from this read.
                    Timber.v("admins request response received: " + response.body!!.string())
                    val message = String.format("Successfully added admins for group with id %s.", groupJid)
                    Timber.d(message)

                    GroupChatNetworkUtils.changeMembersAsync(groupJid)
                } catch (e: IOException) {
                    Timber.e(e)
                    EventBus.getDefault().post(GroupAdminsUpdateFailedEvent(groupJid, adminJids))
                }
            } else {
                val message = String.format(Locale.UK,
                        "Failed to add group admins: %d: %s - %s",
                        response.code,
                        response.message,
                        response.body?.toString())
                Timber.e(message)
                // The body is not read on this path, so the response is closed here before the
                // failure event is posted.
                response.close()
                EventBus.getDefault().post(GroupAdminsUpdateFailedEvent(groupJid, adminJids))
            }
    }
}
