// updateChangedFlags is internal to the Compose runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.favourites.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.fenvotor.saltim.db.Contact

/**
 * Re-renders a single contact item with the flags it was first composed with.
 */
internal class ContactItemContent(
    private val fragment: AddFavouritesFragment,
    private val contact: Contact,
    private val changedFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
		// The incoming changed value is ignored. The stored flags get the force bit, bit 1, and
		// updateChangedFlags adjusts them before reuse.
		AddFavouritesFragment.ContactItem(fragment, contact, composer, updateChangedFlags(changedFlags or 1))
    }
}
