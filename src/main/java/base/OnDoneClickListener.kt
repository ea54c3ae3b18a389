/*
 * Each tap starts a short-lived background thread for the server call. The outcome is posted back
 * to the main thread, where the screen either closes or shows a toast.
 */
package base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.ui.editgroupinfo.EditGroupActivity
import events.ChannelUpdatedEvent
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

/**
 * Done renames the group: an empty name is refused, an unchanged one just closes the screen, and
 * a new one goes to the server and, once taken, into the stored group.
 */
class OnDoneClickListener(private val activity: EditGroupActivity, private val group: Group2) : View.OnClickListener {
    override fun onClick(v: View) {
        // Trimming makes a blank name count as empty, and lets " Team " match a stored "Team".
        val name = activity.groupNameEt.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(activity, R.string.enter_group_name, Toast.LENGTH_SHORT).show()
            return
        }
        if (name == group.name) {
            activity.finish()
            return
        }
        val thread = HandlerThread("rename-group")
        thread.start()
        Handler(thread.looper).post {
            val renamed = try {
                // The response is closed once its success flag is read; an IOException counts as
                // failure.
                ApiUtils.apiChangeGroupName(JSONObject().put("name", name).toString(), group.jid).use { it.isSuccessful }
            } catch (e: IOException) {
                Timber.e("Failed to rename group: $e")
                false
            }
            // The stored group changes only after the server took the new name.
            if (renamed) {
                group.name = name
                group.update()
                EventBus.getDefault().post(ChannelUpdatedEvent())
            }
            // Every failure, a refused request included, shows the offline message and leaves the
            // screen open.
            Handler(Looper.getMainLooper()).post {
                if (renamed) activity.finish()
                else Toast.makeText(activity, R.string.cannot_perform_while_offline, Toast.LENGTH_SHORT).show()
            }
            // Stops the worker thread once this task returns.
            thread.quitSafely()
        }
    }
}
