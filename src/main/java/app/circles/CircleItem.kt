package app.circles

import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.Contact

/**
 * One circle of the circles list with the contacts it may show; a contact shows under the circle
 * only when the circle holds its jid. depth is the level of the circle in the list, 0 at the top.
 */
class CircleItem(val circle: Circle, val contacts: List<Contact>, val depth: Int) {
    val members: List<Contact>
        get() = contacts.filter { circle.members?.contains(it.jid) == true }
}
