package com.fenvotor.saltim

import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact
import java.util.Collections

/**
 * The roster held in memory for the contact and circle lists: filled from the database at start
 * and after each roster refresh, each list kept sorted by name.
 */
object RosterCache {

    @JvmField val contactComparator: Comparator<Contact> =
        Comparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.friendlyName ?: "", b.friendlyName ?: "") }

    @JvmField val circleComparator: Comparator<Circle> =
        Comparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name ?: "", b.name ?: "") }

    @JvmField val cachedContacts: ArrayList<Contact> = ArrayList()

    @JvmField val cachedCircles: ArrayList<Circle> = ArrayList()

    /** The roster's contacts; empty until the roster has been loaded. */
    val entries: List<Contact>
        get() = cachedContacts

    @JvmStatic fun setContacts(contacts: ArrayList<Contact>) {
        cachedContacts.clear()
        cachedContacts.addAll(contacts)
        Collections.sort(cachedContacts, contactComparator)
    }

    @JvmStatic fun setCircles(circles: ArrayList<Circle>) {
        cachedCircles.clear()
        cachedCircles.addAll(circles)
        Collections.sort(cachedCircles, circleComparator)
    }
}
