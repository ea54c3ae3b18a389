package app.favourites.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Renders a section header inside the lazy list.
 */
internal class HeaderItemContent(
    private val fragment: AddFavouritesFragment,
    private val title: String
) : (LazyItemScope, Composer, Int) -> Unit {
    /**
     * p0 is never read. Only p3 feeds the skip check and the trace event.
     */
    override fun invoke(p0: LazyItemScope, composer: Composer, p3: Int) {
        // Skip when nothing changed since the last composition
        if ((p3 and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end both run only while a trace is recording, and must stay paired
            // around HeaderItem.
            if (isTraceInProgress()) {
                traceEventStart(
                    -257364379, p3, -1,
                    "com.fenvotor.saltim.ui.favourites.ui.AddFavouritesFragment.ContactList.<anonymous>.<anonymous>.<anonymous> (AddFavouritesFragment.kt:222)"
                )
            }
		    AddFavouritesFragment.HeaderItem(fragment, title, composer, 64)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
