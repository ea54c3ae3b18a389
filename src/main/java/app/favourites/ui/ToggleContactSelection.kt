package app.favourites.ui

import com.fenvotor.saltim.db.Contact

/**
 * Adds [contact] to the view model's selected contacts, or removes it if it is already selected.
 */
internal class ToggleContactSelection(
    private val fragment: AddFavouritesFragment,
    private val contact: Contact
) : () -> Unit {
    override fun invoke() {
	    // Membership uses Contact equality, so calling this twice leaves the selection as it was.
	    if (fragment.viewModel.selectedContacts.contains(contact)) {
		    fragment.viewModel.selectedContacts.remove(contact)
	    } else {
		    fragment.viewModel.selectedContacts.add(contact)
	    }
    }
}
