package app.groupinfo.dialogs

import android.content.DialogInterface
import com.fenvotor.saltim.services.MediaPlayerService
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import events.ConferenceDestroyedEvent
import org.greenrobot.eventbus.EventBus

/**
 * "End for all" of the conference hang-up dialog: the conference room is destroyed for everyone,
 * which also closes the conference screen.
 */
class TerminateDialogPositiveListener(private val activity: ConferenceCallActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MediaPlayerService.stop(activity)
        EventBus.getDefault().post(ConferenceDestroyedEvent())
    }
}
