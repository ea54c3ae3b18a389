/*
 * Runs one of two background jobs, chosen by which constructor built the object and recorded in
 * taskType. The restore job logs the downloaded file's size, hands the file to the
 * RestoreManager's backupDecrypter, and posts EmptyHolder on success or CauseHolder on any
 * exception. The group job sends the JSON text of its array to ApiUtils.apiRemoveFromGroup with
 * the JID, then logs the outcome and closes the response. Both jobs do their work on whatever
 * thread runs them, and report only through EventBus and logs.
 */
package app.backup

import android.preference.PreferenceManager
import android.text.TextUtils
import android.text.format.Formatter
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import app.common.CauseHolder
import app.common.EmptyHolder
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import timber.log.Timber

class BackgroundTask : Runnable {
    /**
     * Set only by the constructors: 0 means restore and 1 means group removal, and run does
     * nothing for any other value.
     */
    private val taskType: Int
    /**
     * runnableA and runnableB are stored as Any and cast back in run, so each cast holds only
     * because taskType was set by the matching constructor.
     */
    private val runnableA: Any
    private val runnableB: Any
    private val xmppJid: String

    // restore
    constructor(runnableA: RestoreManager, runnableB: File, xmppJid: String) {
        this.taskType = 0
        this.runnableA = runnableA
        this.runnableB = runnableB
        this.xmppJid = xmppJid
    }

    // group
    constructor(runnableA: JSONArray, xmppJid: String, runnableB: List<*>) {
        this.taskType = 1
        this.runnableA = runnableA
        this.runnableB = runnableB
        this.xmppJid = xmppJid
    }

    override fun run() {
        when (taskType) {
            0 -> {
                val restoreManager = runnableA as RestoreManager
                val file = runnableB as File
                try {
                    Timber.i(
                        "[RESTORE] Downloaded backup filesize: " +
                                Formatter.formatShortFileSize(SaltIMApplication.AppHelper.getInstance().applicationContext, file.length())
                    )

                    // Any exception from restoreFile skips the EmptyHolder post below and lands in
                    // the catch.
                    restoreManager.backupDecrypter.restoreFile(file, xmppJid)

                    if ("org.example.chat".equals("org.example.partner", ignoreCase = true)) {

                        // Disable remote logging
                        PreferenceManager
                            .getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().applicationContext)
                            .edit().putBoolean("remote_logging", false).apply()
                    }

                    EventBus.getDefault().post(EmptyHolder())
                } catch (ex: Exception) {
                    // An exception whose message is null is logged and posted with an empty
                    // message, so listeners still hear of the failure.
                    if (ex.message != null) {
                        Timber.e("[RESTORE] Error applying backup: $ex")
                        EventBus.getDefault().post(CauseHolder(if (TextUtils.isEmpty(ex.message)) "" else ex.message!!, ex))
                    } else {
                        Timber.e("[RESTORE] Error applying backup. Exception message empty. ex: $ex")
                        EventBus.getDefault().post(CauseHolder("", ex))
                    }
                }
            }

            1 -> {
                val jsonArray = runnableA as JSONArray
                // members is used only for the count in the success log; the users removed are the
                // ones in jsonArray.
                val members = runnableB as List<*>
                val apiResponse = ApiUtils.apiRemoveFromGroup(jsonArray.toString(), xmppJid)
                if (apiResponse.isSuccessful) {
                    Timber.v("Successfully removed ${members.size} user(s) from group")
                } else {
                    Timber.d("Failed to remove members from group: ${apiResponse.message} code: ${apiResponse.code}")
                }
                // Reached on both the success and the failure branch, so the response is released
                // either way.
                apiResponse.close()
            }
        }
    }
}
