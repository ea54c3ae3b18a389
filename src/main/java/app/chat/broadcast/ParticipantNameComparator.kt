/*
 * Orders call participants by nickname, using the JID when the nickname is null or empty, with
 * `TextUtils2` deciding the order.
 */
package app.chat.broadcast

import com.fenvotor.saltim.db.CallParticipant
import util.TextUtils2
import java.util.Comparator

private class ParticipantNameComparator : Comparator<CallParticipant> {
    override fun compare(o1: CallParticipant, o2: CallParticipant): Int {
        val n1 = if (!o1.nickname.isNullOrEmpty()) o1.nickname else o1.jid
        val n2 = if (!o2.nickname.isNullOrEmpty()) o2.nickname else o2.jid
        return TextUtils2.compare(n1, n2)
    }
}
