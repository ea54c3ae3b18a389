/*
 * Holds one fragment and one fixed contact for Content to draw.
 */
package app.favourites.ui

import androidx.compose.runtime.Composable
import com.fenvotor.saltim.db.Contact

/**
 * Re-renders a single contact item.
 */
internal class ContactItemContent(
    private val fragment: AddFavouritesFragment,
    private val contact: Contact
) {
    @Composable
    fun Content() {
		// Drawing is delegated to ContactItem.
		AddFavouritesFragment.ContactItem(fragment, contact)
    }
}
