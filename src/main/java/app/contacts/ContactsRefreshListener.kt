/*
 * Relays an auto-lock dialog selection to the settings fragment's timeout update.
 */
package app.contacts

import app.dialogs2.AutoLockDialog

class ContactsRefreshListener(private val owner: SettingsFragment) : AutoLockDialog.AutoLockListener {
    override fun onSelected() = owner.updateAutolockTimeout()
}
