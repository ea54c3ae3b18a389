package app.favourites.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fenvotor.saltim.db.Contact

/**
 * Renders the contact at a given index of the contact list.
 */
internal class ContactItemsContent(
    private val contacts: List<Contact>,
    private val fragment: AddFavouritesFragment
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p0: LazyItemScope, index: Int, composer: Composer, p3: Int) {
        var dirty = p3
        // When the caller has not already settled the scope's bits, compare now: 4 means changed,
        // 2 unchanged.
        if ((p3 and 0xe) == 0) {
            dirty = (if (composer.changed(p0)) 4 else 2) or p3
        }
        // The index gets the next bit field the same way: 32 means changed, 16 unchanged.
        if ((p3 and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index changed
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
		    // contacts must hold at least as many entries as the indexes passed in, or this
		    // throws.
		    AddFavouritesFragment.ContactItem(fragment, contacts[index], composer, 72)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
