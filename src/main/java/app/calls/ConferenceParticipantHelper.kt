/*
 * Reads the conference participant rows for a call and turns them into a label or a jid set;
 * CallManager2 writes and deletes the same rows through the shared participantDao.
 */
package app.calls

import android.content.Context
import app.chat.JidHolder
import app.messaging.MpopService
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallParticipant
import com.fenvotor.saltim.db.ConferenceParticipantDao
import com.fenvotor.saltim.db.DatabaseManager
import fenvotor.com.saltim.R

class ConferenceParticipantHelper(private val mpopService: MpopService) {

    val participantDao = DatabaseManager.getConferenceParticipantDao()

    /**
     * Participants whose jid is in jidsExc are not counted. For example, three rows with one
     * excluded give a count of 2 and the plural string; a count of 0 also takes the plural string.
     */
    fun getParticipantsLabel(context: Context, call: Call, jidsExc: ArrayList<String>): String {
        val participants = participantDao.queryBuilder().where(
            ConferenceParticipantDao.Properties.Call_id.eq(call.id)
        ).list()

        var count = 0
        for (participant in participants) {
            if (!jidsExc.contains(participant.jid)) count++
        }
        val others = context.getString(if (count == 1) R.string.other else R.string.others)
        return context.getString(R.string.you) + " + " + count + " " + others
    }

    fun getParticipantJids(callId: Long): HashSet<String> {
        val jids = HashSet<String>()

        val callParticipants = participantDao.queryBuilder().where(
            ConferenceParticipantDao.Properties.Call_id.eq(callId)
        ).list()

        // Left out are null jids, the jid from JidHolder.getFullJid and every jid from
        // getMpopJids.
        if (callParticipants != null && callParticipants.isNotEmpty()) {
            for (callParticipant in callParticipants) {
                if (callParticipant.jid != null &&
                    callParticipant.jid != JidHolder.getFullJid() &&
                    !mpopService.getMpopJids().contains(callParticipant.jid)
                ) jids.add(
                    callParticipant.jid
                )
            }
        }
        return jids
    }

    /**
     * Returns every row for the call, with no filtering.
     */
    fun getParticipants(callId: Long): List<CallParticipant> {
        return participantDao.queryBuilder().where(
            ConferenceParticipantDao.Properties.Call_id.eq(callId)
        ).list()
    }
}
