/*
 * Builds a non-cancelable AlertDialog with a title and three burn action rows plus a cancel row,
 * inflated from dialog_contact_burn_options. Each of the four rows gets a different listener
 * class, built with this dialog and an integer. The dialog keeps the passed Activity, the burner
 * and a contact for those listeners to use.
 */
package app.dialogs2

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.TextView
import app.burn.MessageBurner
import app.conversation.callbacks.MultiClickListener
import app.conversation.callbacks.OptionClickListener
import app.conversation.callbacks.SettingsActionClickListener
import app.groupinfo.dialogs.VideoCaptureClickListener
import app.events.EventBusService
import com.fenvotor.saltim.db.Contact
import fenvotor.com.saltim.R

class BurnOptionsDialog(activityContext: Activity, eventBusService: EventBusService, burnService : MessageBurner
) : AlertDialog(activityContext) {
    /**
     * Holds the Activity exactly as passed in, apart from the dialog's own context.
     */
    val ownerContext: Context
    /**
     * Never set here; the caller must assign it before any code reads it, or the lateinit access
     * throws.
     */
    lateinit var contact: Contact
    val burnService: MessageBurner

    init {
        ownerContext = activityContext
        this.burnService = burnService
        val inflater = layoutInflater
        val view =
            inflater.inflate(R.layout.dialog_contact_burn_options, null)
        setView(view)
        val t = view.findViewById<TextView>(R.id.burntitle)
        val txtBurnAll = view.findViewById<TextView>(R.id.burnAll)
        val burnCallsText = view.findViewById<TextView>(R.id.burnCalls)
        val burnMessagesText = view.findViewById<TextView>(R.id.burnMessages)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        // setPadding takes raw pixels, so this 40 px inset looks smaller on denser screens.
        t.setPadding(40, 40, 40, 40)
        txtBurnAll.setPadding(40, 40, 40, 40)
        burnCallsText.setPadding(40, 40, 40, 40)
        burnMessagesText.setPadding(40, 40, 40, 40)
        cancel.setPadding(40, 40, 40, 40)
        txtBurnAll.setOnClickListener(
            SettingsActionClickListener(
                this,
                4
            )
        )
        burnCallsText.setOnClickListener(
            MultiClickListener(
                this,
                2
            )
        )
        burnMessagesText.setOnClickListener(
            VideoCaptureClickListener(
                this,
                1
            )
        )
        cancel.setOnClickListener(OptionClickListener(this, 1))
        // Back presses and outside taps no longer close the dialog, so it closes only through code
        // run from the row listeners.
        setCancelable(false)
    }
}
