/*
 * Holds the services that the dialog listeners reach through owner, such as preferences,
 * resources, the device service and the contact store. Its companion builds a loading dialog.
 */
package app.dialogs

import android.view.LayoutInflater
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.FragmentActivity
import app.calls.ContactRepository
import app.mpop2.MPopRepository
import app.scope.IoScope
import app.resources.ResourceService
import fenvotor.com.saltim.R
import app.device.DeviceService
import app.device.PreferenceService

@StabilityInferred(parameters = 0)
class ContactDialogOwner(val resourceService: ResourceService, val deviceService: DeviceService, val preferenceService: PreferenceService, val analyticsService: MPopRepository, val appScope: IoScope, val sessionStore: ContactRepository) {

    companion object {
        @JvmStatic
        fun createLoadingDialog(activityContext: FragmentActivity, text: String?): androidx.appcompat.app.AlertDialog {

            // Inflated without a parent, so layout attributes on the root view are dropped.
            val contactView = LayoutInflater.from(activityContext).inflate(R.layout.layout_loading, null)
            val contactText = contactView.findViewById<TextView>(R.id.message)
            // If the layout has no message view the text is skipped; a null text leaves the view
            // empty.
            contactText?.text = text

            // The dialog is created but not shown; the caller shows and dismisses it.
            return androidx.appcompat.app.AlertDialog.Builder(activityContext, R.style.CustomAppCompatAlertDialog).setView(contactView).create()
        }
    }
}
