// updateChangedFlags is internal to the Compose runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.favourites.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Re-renders a section header with the flags it was first composed with.
 */
internal class HeaderContent(
    private val fragment: AddFavouritesFragment,
    private val title: String,
    private val changedFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
		// The incoming changed value is ignored. The stored flags, with bit 1 forced, decide how
		// the header recomposes.
		AddFavouritesFragment.HeaderItem(fragment, title, composer, updateChangedFlags(changedFlags or 1))
    }
}
