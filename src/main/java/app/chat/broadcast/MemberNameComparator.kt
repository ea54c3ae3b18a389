/*
 * Orders group members by nickname, falling back to jid when the nickname is null or empty;
 * compareValues sorts null before any non-null value.
 */
package app.chat.broadcast

import com.fenvotor.saltim.db.GroupMember
import java.util.Comparator

class MemberNameComparator() : Comparator<GroupMember> {

    override fun compare(o1: GroupMember, o2: GroupMember): Int {
        val item1 = if (o1.nickname.isNullOrEmpty()) o1.jid else o1.nickname
        val item2 = if (o2.nickname.isNullOrEmpty()) o2.jid else o2.nickname

        return compareValues(item1, item2)
    }
}
