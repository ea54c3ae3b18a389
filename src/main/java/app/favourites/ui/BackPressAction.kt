package app.favourites.ui

/** Forwards a back press to the hosting activity. */
internal class BackPressAction(
    private val fragment: AddFavouritesFragment
) : () -> Unit {
    /**
     * requireActivity throws IllegalStateException when the fragment has no activity.
     */
    override fun invoke() = fragment.requireActivity().onBackPressed()
}
