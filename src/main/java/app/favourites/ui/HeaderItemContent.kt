package app.favourites.ui

import androidx.compose.runtime.Composable

/**
 * Renders a section header inside the lazy list.
 */
internal class HeaderItemContent(
    private val fragment: AddFavouritesFragment,
    private val title: String
) {
    @Composable
    fun Content() {
		    AddFavouritesFragment.HeaderItem(fragment, title)
    }
}
