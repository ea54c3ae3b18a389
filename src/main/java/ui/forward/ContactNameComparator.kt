/*
 * Sorts Group2 items by name without regard to case, using the device's default locale.
 */
package ui.forward

import com.fenvotor.saltim.db.Group2
import java.util.Comparator
import java.util.Locale

// Orders contacts by their lower-cased name
class ContactNameComparator<T> : Comparator<T> {

    /**
     * Casts every element, so any non-Group2 element throws ClassCastException.
     */
    override fun compare(contact: T, contact2: T): Int {
        val firstName = (contact as Group2).name.lowercase(Locale.getDefault())
        val secondName = (contact2 as Group2).name.lowercase(Locale.getDefault())
        return firstName.compareTo(secondName)
    }

}
