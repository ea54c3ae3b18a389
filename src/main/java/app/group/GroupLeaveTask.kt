/*
 * Calls the leave-group API for one group JID. On success, the locally stored group is marked
 * neither joined nor admin, saved, given a left notice, and a GroupLeftEvent is posted. A failed
 * call is only logged.
 */
package app.group

import events.GroupLeftEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.DatabaseManager
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.IOException

/**
 * Leaves the group whose JID String is data; another type makes the cast throw.
 */
class GroupLeaveTask(@JvmField val data: Any, @JvmField val variant: Int) : Runnable {
    override fun run() {
        // Every variant value takes the else branch, so variant does not change what runs.
        when (variant) {
            else -> {
                val groupJid = data as String
                val response = ApiUtils.apiLeaveGroup("", groupJid)
                if (response.isSuccessful) {
                    try {
                        val body = response.body
                        // string() reads the whole body into memory, and OkHttp closes the body
                        // after reading it.
                        Timber.d("Successfully left group: $groupJid response: ${body!!.string()}")
                        // Update the group model in local db
                        SaltIMApplication.getInstance().groupRepository.findByJid(groupJid)?.let {
                            it.setJoined(false)
                            it.setAdmin(false)

                            DatabaseManager.getGroupDao().update(it)

                            val messageRepository = SaltIMApplication.getInstance().messageRepository
                            messageRepository.addLeftNotice(it)

                            EventBus.getDefault().post(GroupLeftEvent())
                        }
                    } catch (e: IOException) {
                        Timber.e(" Failed to handle leaveGroup response: $e")
                    }

                } else {
                    Timber.d("Failed to leave group: $groupJid. Code: ${response.code} message: ${response.message}")
                    // On failure the body is never read, so the response is closed here
                    // explicitly.
                    response.close()
                }
            }
        }
    }
}
