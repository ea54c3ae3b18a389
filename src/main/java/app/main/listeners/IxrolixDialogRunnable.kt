package app.main.listeners

import com.fenvotor.saltim.ui.main.MainActivity
import events.RehomeDomainEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class IxrolixDialogRunnable(private val stickyEvent: RehomeDomainEvent?,
                           private val activity: MainActivity) : Runnable {

    /**
     * The sticky event's domain wins over the ixrolix_domain preference. If neither gives a domain,
     * the non-null assertion throws before any dialog appears.
     */
    override fun run() {
        Timber.i("[IXROLIX] Found sticky event or Pref Domain stored for IxroLixRequested. Showing dialog")
        // Get the Domain from either the sticky event or the pref
        val domain = if (stickyEvent != null) stickyEvent.domain
                else activity.preferences.getString("ixrolix_domain", null)
        // Remove so not used again
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent)
        }
        // Show the dialog
        activity.showIxrolixRequest(domain!!)
    }
}
