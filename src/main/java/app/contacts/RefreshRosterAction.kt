/*
 * When invoked, shows a short confirmation toast on the settings fragment's activity and does
 * nothing else.
 */
package app.contacts

import android.widget.Toast

internal class RefreshRosterAction(private val fragment: SettingsFragment) : () -> Unit {
    override fun invoke() {
        Toast.makeText(fragment.activity, "Roster Refreshed", Toast.LENGTH_SHORT).show()
    }
}
