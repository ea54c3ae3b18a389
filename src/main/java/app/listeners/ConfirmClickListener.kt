package app.listeners

import android.content.DialogInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.dialogs2.BurnLogsDependencies
import app.dialogs2.requestRosterCoroutine
import kotlinx.coroutines.launch

/**
 * A dialog's confirm button; [type] selects what is confirmed. Type 1 is clearing the logs: every
 * conversation and call log is burnt, then the roster is synced again, while the screen that asked
 * lives. A wrong owner fails the cast.
 */
class ConfirmClickListener(private val owner: Any, private val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            1 -> with(owner as BurnLogsDependencies) {
                burnService.burnAllConversations()
                burnService.burnAllContacts()
                (appContext as LifecycleOwner).lifecycleScope.launch { requestRosterCoroutine(this@with) }
            }
        }
    }
}
