/*
 * When the user confirms the re-home dialog, this cancels all queued background work and replaces
 * an existing connection with a fresh one. It then clears the pending re-home flag and ends the
 * process.
 */
package app.main.listeners

import android.content.DialogInterface
import androidx.work.WorkManager
import app.chat.ConnectionDestroyer
import app.chat.ConnectionManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.ui.main.MainActivity
import timber.log.Timber
import kotlin.system.exitProcess

class IxrolixConfirmListener(private val activity: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Re-home has now finished; remove work from queue
        Timber.v("SEAN-RH: Ixrolix dialog complete ok'ed by user")
        WorkManager.getInstance(activity.applicationContext).cancelAllWork()
        // restart connection
        val senderLocal = SaltIMApplication.getInstance().stanzaSender
        // An existing sender is torn down on its own thread and replaced; with no sender, no new
        // connection is started.
        if (senderLocal != null) {
            Thread(ConnectionDestroyer(senderLocal)).start()
            SaltIMApplication.getInstance().stanzaSender = ConnectionManager(this.activity)
            ConnectionManager.connectAndAvailability()
        }
        dialog.dismiss()
        // Reset the rehoming flag
        activity.viewModel!!.ixrolixState.pending = false
        // close the application
        exitProcess(0)
    }
}
