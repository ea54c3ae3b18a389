package app.favourites.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the given state to true.
 */
internal class SetVisibleTrue(
    private val visibleState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
	    // Nothing here sets it back to false, so repeated calls keep it true.
	    visibleState.value = true
    }
}
