/*
 * Presents an enum array as a read-only list. Membership and index lookups treat the element's
 * ordinal as its array position and compare by identity, so they need no scan.
 */
package rf

import java.io.Serializable
import kotlin.collections.AbstractList
import kotlin.enums.EnumEntries

/** A [List] wrapper over an [entries] array. */
class b_2<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>,
    Serializable {

    /**
     * getOrNull gives null for an ordinal outside the array, so this returns false instead of
     * throwing.
     */
    override fun contains(element: T): Boolean {
        val ordinal = element.ordinal
        return entries.getOrNull(ordinal) === element
    }

    override val size: Int
        get() = entries.size

    override fun get(index: Int): T {
        // Checks that the index lies within the entries
        AbstractList.checkElementIndex(index, entries.size)
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)

}
