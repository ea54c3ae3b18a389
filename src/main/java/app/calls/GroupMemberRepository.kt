/*
 * Looks up group member rows by jid, by group and jid, or by group; chained where clauses must all
 * hold.
 */
package app.calls

import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao

class GroupMemberRepository {
    val groupMemberDao: GroupMemberDao = DatabaseManager.getGroupMemberDao()

    /**
     * The match runs across all groups, so for a jid in several groups the first row returned is
     * used; a null jid or no match gives null.
     */
    fun findMemberByJid(jid: String?): GroupMember? {
        return if (jid == null) null else groupMemberDao.queryBuilder()
            .where(
                GroupMemberDao.Properties.Jid.eq(jid)
            ).list().let {
                return if (it.isNotEmpty()) {
                    it[0]
                } else {
                    null
                }
            }
    }

    /**
     * unique() expects at most one row for a group and jid pair; a null argument gives null
     * without a query.
     */
    fun findMemberByGroupAndJid(groupJid: String?, jid: String?): GroupMember? {
        return if (groupJid == null || jid == null) null else groupMemberDao.queryBuilder()
            .where(
                GroupMemberDao.Properties.Group_jid.eq(groupJid),
                GroupMemberDao.Properties.Jid.eq(jid)
            ).unique()
    }

    fun getGroupMembers(groupJid: String?): HashSet<GroupMember> {
        // A null group gives an empty set; otherwise the group's members are returned, except the
        // row whose jid equals getXmppJid.
        if (groupJid == null) return HashSet()

        return HashSet(
            groupMemberDao.queryBuilder()
                .where(
                    GroupMemberDao.Properties.Jid.notEq(
                        SaltIMApplication.AppHelper.getXmppJid()
                    )
                )
                .where(
                    GroupMemberDao.Properties.Group_jid.eq(groupJid)
                )
                .list()
        )
    }

    fun getMember(groupJid: String?, jid: String?): GroupMember? = findMemberByGroupAndJid(groupJid, jid)
}
