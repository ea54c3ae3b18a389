/*
 * Holds one fragment and a title, and Content draws that header.
 */
package app.favourites.ui

import androidx.compose.runtime.Composable

/**
 * Re-renders a section header.
 */
internal class HeaderContent(
    private val fragment: AddFavouritesFragment,
    private val title: String
) {
    @Composable
    fun Content() {
		// Delegates to HeaderItem.
		AddFavouritesFragment.HeaderItem(fragment, title)
    }
}
