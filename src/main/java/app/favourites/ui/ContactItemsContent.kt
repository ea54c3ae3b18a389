package app.favourites.ui

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.db.Contact

/**
 * Renders the contact at a given index of the contact list.
 */
internal class ContactItemsContent(
    private val contacts: List<Contact>,
    private val fragment: AddFavouritesFragment
) {
    @Composable
    fun Content(index: Int) {
		    // contacts must hold at least as many entries as the indexes passed in, or this
		    // throws.
		    AddFavouritesFragment.ContactItem(fragment, contacts[index])
    }
}
