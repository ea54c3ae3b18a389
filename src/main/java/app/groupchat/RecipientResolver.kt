/*
 * Works out which jids a message addressed to a given jid should go to. If the jid belongs to a
 * stored group, the result is that group's current members minus the local user. Any other jid is
 * returned on its own as the single recipient.
 */
package app.groupchat

import app.calls.GroupMemberRepository
import app.calls.GroupRepository
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber

class RecipientResolver {
    private val memberStore: GroupMemberRepository
    private val conversationStore: GroupRepository

    constructor(conversationStore: GroupRepository,
                      memberStore: GroupMemberRepository) {
        this.conversationStore = conversationStore
        this.memberStore = memberStore
    }

    fun getRecipients(jid: String): HashSet<String> {
        Timber.i("SA-KB -> getRecipientrs for jid: $jid")
        val recipients = HashSet<String>()

        // For example, a group with members me, a, b (hasLeft true) and c (hasLeft null) gives {a,
        // c}, while an unknown jid "u@host" gives {"u@host"}.
        val isConversation =  conversationStore.findGroupByJid(jid) != null
        val group = conversationStore.findGroupByJid(jid)
        if (isConversation && group != null) {
            val members = memberStore.getGroupMembers(group.getJid())
            for (member in members) {
                // A null hasLeft counts as still being in the group.
                if (member.getHasLeft() != null && member.getHasLeft()) continue
                //Do not send messages to self.
                if (member.getJid() == SaltIMApplication.AppHelper.getXmppJid()) {
                        if (!members.isEmpty()) {
                            for (user in members) {
                                user.getJid()
                            }
                        }
                    continue
                }
                recipients.add(member.getJid())
            }
            val recLog = StringBuilder("SA-KB -> getRecipients returning: ")
            for (nextRecipientJid in recipients) {
                recLog.append(nextRecipientJid)
            }
            Timber.i(recLog.toString())
            return recipients
        } else {
            recipients.add(jid)
            val recLog = StringBuilder("SA-KB -> getRecipients returning: ")
            for (nextRecipientJid in recipients) {
                recLog.append(nextRecipientJid)
            }
            Timber.i(recLog.toString())
            return recipients
        }
    }

    companion object {
        fun isPlainJid(jid: String): Boolean {
            return jid.endsWith("gchat", false) || !jid.contains("@", false)
        }
    }
}
