package app.main.listeners

import android.content.DialogInterface
import android.widget.Toast
import com.fenvotor.saltim.ui.main.MainActivity
import events.RehomeRequestEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Kick off the re-home
 */
class IxrolixRequestListener(private val activity: MainActivity,
                            private val newProfile: String) : DialogInterface.OnClickListener {

    /**
     * Clearing the stored domain before posting the event keeps IxrolixDialogRunnable's preference
     * fallback from offering it again. The toast shows whatever the request outcome.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Timber.v("SEAN-RH: Ixrolix dialog request ok'ed by user")
        // Reset the stored re-home domain
        activity.preferences.putString("ixrolix_domain", null)

        // Post the re-home request event
        EventBus.getDefault().post(RehomeRequestEvent(newProfile))

        // Show toast.
        Toast.makeText(activity, "Starting 'Re-Home' process", Toast.LENGTH_SHORT).show()
    }
}
