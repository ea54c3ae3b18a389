/*
 * Writes the switch state to the show_notification_previews preference, then logs the value read
 * back from storage.
 */
package app.contacts

import android.widget.CompoundButton
import timber.log.Timber

internal class NotificationPreviewListener(private val fragment: SettingsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragment.preferenceService.putBoolean("show_notification_previews", isChecked)
        Timber.i("Show notification previews enabled? : ${fragment.preferenceService.getBoolean("show_notification_previews", false)}")
    }
}
