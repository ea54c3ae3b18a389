package app.calls

import com.fenvotor.saltim.db.Circle
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.RosterCircleDao

/**
 * The roster circles kept from the server. A circle's members are stored as one list column, so
 * membership is checked on the loaded circles.
 */
class RosterCircleRepository {
    val rosterCircleDao: RosterCircleDao = DatabaseManager.getRosterCircleDao()

    /** The circles that list [jid] among their members, in stored order. */
    fun getCirclesForJid(jid: String?): MutableList<Circle> {
        if (jid == null) return ArrayList()
        return rosterCircleDao.loadAll().filterTo(ArrayList()) { it.members?.contains(jid) == true }
    }

    fun getCirclesFor(jid: String?): MutableList<Circle> = getCirclesForJid(jid)
}
