/*
 * Orders participants so admins come before non-admins, by comparing the flags in reverse.
 */
package app.chat.broadcast

import participants.Participant

object DescendingMessageComparator : Function2<Participant, Participant, Int> {
    override fun invoke(p1: Participant, p2: Participant): Int = p2.isAdmin.compareTo(p1.isAdmin)
}
