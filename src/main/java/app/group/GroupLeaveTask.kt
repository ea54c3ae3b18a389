package app.group

import app.events.GroupLeftEvent
import com.google.android.exoplayer2.ui.b_2
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.DatabaseManager
import sh.c_2
import timber.log.Timber
import java.io.IOException

/**
 * One Runnable serves two jobs. Variant 0 expects data to be a b_2, and any other variant expects
 * a group JID String; the wrong type makes the cast throw.
 */
class GroupLeaveTask(@JvmField val data: Any, @JvmField val variant: Int) : Runnable {
    override fun run() {
        when (variant) {
            0 -> (data as b_2).f(false)
            else -> {
                val groupJid = data as String
                val response = ApiUtils.apiLeaveGroup("", groupJid)
                if (response.isSuccessful) {
                    try {
                        val body = response.body
                        Timber.d("Successfully left group: $groupJid response: ${body!!.string()}")
                        // Update the group model in local db
                        SaltIMApplication.getInstance().groupRepository.findByJid(groupJid)?.let {
                            it.setJoined(false)
                            it.setAdmin(false)

                            // The local group changes only after the server accepts the leave. A
                            // group not found locally is skipped without a log.
                            DatabaseManager.getGroupDao().update(it)

                            val messageRepository = SaltIMApplication.getInstance().messageRepository
                            messageRepository.addLeftNotice(it)

                            c_2.c().h(GroupLeftEvent())
                        }
                    } catch (e: IOException) {
                        // The body is read inside the log call, before the local update, so an
                        // IOException there skips the update entirely.
                        Timber.e(" Failed to handle leaveGroup response: $e")
                    }

                } else {
                    Timber.d("Failed to leave group: $groupJid. Code: ${response.code} message: ${response.message}")
                }
            }
        }
    }
}
