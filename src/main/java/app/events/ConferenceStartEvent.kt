package app.events

import android.util.Pair
import com.fenvotor.saltim.db.Contact

/**
 * Asks ConferenceManager to start a conference with the selected contacts. [members] holds them as
 * (name, jid) pairs; ConferenceManager adds this account's other devices to the same set.
 */
class ConferenceStartEvent(contacts: Collection<Contact?>) {
    val members: HashSet<Pair<String, String>> =
        contacts.filterNotNull().mapTo(HashSet()) { Pair(it.name, it.jid) }
}
