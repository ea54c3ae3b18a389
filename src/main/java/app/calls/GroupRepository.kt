/*
 * Looks up group rows by jid, offering several names for the same lookup, and exposes the mute
 * service it was given.
 */
package app.calls

import app.mute.MuteService
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import com.fenvotor.saltim.db.MessageDao

class GroupRepository(
    private val serviceLocator: MuteService,
    private val groupMemberRepository: GroupMemberRepository
) {
    val groupDao: GroupDao = DatabaseManager.getGroupDao()

    /** Mute settings, per group jid. */
    val muteSettings: MuteService
        get() = serviceLocator

    fun getAllGroups(): List<Group2> {
        return groupDao.loadAll()
    }

    /**
     * Returns the argument unchanged when a row with that jid exists, and null otherwise.
     */
    fun getGroupJidIfExists(groupJid: String?): String? {
        val group = findGroupByJid(groupJid)
        return if (group == null) null else groupJid
    }

    fun findGroupByJid(groupJid: String?): Group2? {
        // A null jid returns null without a query.
        if (groupJid == null) return null

        return groupDao.queryBuilder()
            .where(
                GroupDao.Properties.Jid.eq(groupJid)
            ).unique()
    }

    /**
     * getGroup, getGroupByJid, findGroup and findByJid all delegate to findGroupByJid, so a change
     * there affects each of them.
     */
    fun getGroup(groupJid: String?): Group2? = findGroupByJid(groupJid)

    fun getGroupByJid(groupJid: String?): Group2? = findGroupByJid(groupJid)

    fun findGroup(groupJid: String?): Group2? = findGroupByJid(groupJid)

    fun findByJid(groupJid: String?): Group2? = findGroupByJid(groupJid)

    /**
     * Start-up clean-up: group messages stored under a bare group id get the full group jid, the
     * form their group row and conversation use.
     */
    fun sanitizeGroupMessage() {
        val messageDao = DatabaseManager.getMessageDao()
        // Only messages with a non-empty group_jid that Group2.getJid would change are picked, and
        // they are written back in one transaction; when none are picked, nothing is written.
        val bare = messageDao.queryBuilder().where(MessageDao.Properties.Group_jid.isNotNull()).list()
            .filter { it.group_jid.isNotEmpty() && Group2.getJid(it.group_jid) != it.group_jid }
        bare.forEach { it.group_jid = Group2.getJid(it.group_jid) }
        if (bare.isNotEmpty()) messageDao.updateInTx(bare)
    }
}
