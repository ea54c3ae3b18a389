/*
 * Records and queries call history in the call table, resolving the other party through
 * ContactRepository and keeping conference participant rows through ConferenceParticipantHelper.
 * Calls are matched by their call id string, and recordCall and recordConferenceCall both update
 * the first stored row with that id or insert a new one. Participant rows point at a call's
 * database id. So recordConferenceCall stores the call before it reads or adds participants, and
 * deleteCallsByCallId removes participants before the calls they belong to. The missed and
 * unviewed counts read the missed and hasBeenViewed flags that the record methods set.
 */
package app.calls

import android.util.Pair
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.CallParticipant
import com.fenvotor.saltim.db.ConferenceParticipantDao
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.exceptions.ContactDoesNotExistException
import java.util.Date
import timber.log.Timber

class CallManager2(
    private val participantHelper: ConferenceParticipantHelper,
    private val contactRepository: ContactRepository
) {

    val callDao: CallDao = DatabaseManager.getCallDao()

    /**
     * Participant rows for each matching call are deleted first, then all matching calls in one
     * transaction; a null or unknown id matches nothing, so nothing is deleted.
     */
    fun deleteCallsByCallId(callId: String?) {
        val calls = findCallsByCallId(callId)
        for (call in calls) {
            // id is non-null here because every call in the list was loaded by a query.
            val participants = participantHelper.getParticipants(call.id!!)
            participantHelper.participantDao.deleteInTx(*participants.toTypedArray())
        }
        callDao.deleteInTx(*calls.toTypedArray())
    }

    fun deleteByJid(jid: String?) {
        // The jid is resolved to a contact first, so the query below uses the contact's stored jid
        // rather than the argument; when no contact is found, nothing is deleted.
        val contact = contactRepository.findContactByJid(jid) ?: run {
            Timber.e("Failed to load contact for deleteByJid")
            return
        }

        val callJid = contact.jid
        val calls: List<Call> =
            if (callJid != null) {
                callDao.queryBuilder()
                    .where(
                        CallDao.Properties.Contact_jid.eq(callJid)
                    ).list()
            } else {
                ArrayList()
            }

        for (call in calls) {
            call.delete()
        }
    }

    /**
     * Every stored call is read newest first and its contact_jid resolved; calls whose contact
     * can't be found are skipped, and repeat contacts collapse into one set entry.
     */
    fun getRecentContacts(): HashSet<Contact> {
        val contactsSet: HashSet<Contact> = HashSet()

        val calls = callDao.queryBuilder()
            .orderDesc(CallDao.Properties.Date)
            .list()
        for (call in calls) {
            val contact =
                contactRepository.findContactByJid(call.contact_jid)
            if (contact != null) {
                contactsSet.add(contact)
            }
        }

        return contactsSet
    }

    /**
     * Both where clauses must hold, so only missed calls not yet viewed are counted.
     */
    fun getMissedCallCount(): Long {
        return callDao.queryBuilder()
            .where(
                CallDao.Properties.Missed.eq(true)
            )
            .where(
                CallDao.Properties.HasBeenViewed.eq(false)
            )
            .count()
    }

    /** Calls of any kind that the user has not seen in the call list yet. */
    fun getUnviewedCallCount(): Long {
        return callDao.queryBuilder()
            .where(
                CallDao.Properties.HasBeenViewed.eq(false)
            )
            .count()
    }

    /**
     * A null id returns an empty list without querying; otherwise every row with that call id is
     * returned.
     */
    fun findCallsByCallId(callId: String?): List<Call> {
        if (callId == null) {
            return ArrayList()
        }

        val calls = callDao.queryBuilder()
            .where(
                CallDao.Properties.Call_id.eq(
                    callId
                )
            )
            .list()
        return calls
    }

    fun recordCall(
        callId: String?,
        contact_jid: String?,
        incoming: Boolean,
        missed: Boolean,
        startTime: Long,
        endTime: Long
    ) {
        Timber.i("startTime: $startTime endTime: $endTime")
        // The contact must exist before anything is stored; an unknown jid throws and no row is
        // written.
        val contact = contactRepository.findContactByJid(contact_jid)

        if (contact == null) {
            throw ContactDoesNotExistException()
        }
        var existingCall: Call? = null

        // A null call id skips the lookup, so a new row is always created for it.
        val calls =
            if (callId != null) findCallsByCallId(callId) else null
        if (!calls.isNullOrEmpty()) {
            existingCall = calls[0]
        }

        if (existingCall == null) {
            existingCall = Call()
        }
        existingCall.call_id = callId
        existingCall.incoming = incoming
        existingCall.setContact(contact)
        // The three branches reduce to this: a startTime of 0 dates the call now, and any other
        // value dates it at startTime.
        if (missed && startTime > 0) {
            existingCall.date = Date(startTime)
        } else if (startTime == 0L) {
            existingCall.date = Date()
        } else {
            existingCall.date = Date(startTime)
        }
        existingCall.missed = missed
        existingCall.conference = false
        // Outgoing calls are stored as viewed, so only incoming calls reach the unviewed and
        // missed counts.
        existingCall.hasBeenViewed = !incoming
        // Duration is endTime minus startTime, e.g. 5000 and 65000 give 60000; a startTime of 0
        // gives 0 whatever endTime is.
        existingCall.duration = if (startTime == 0L) startTime else (endTime - startTime)

        callDao.insertOrReplace(existingCall)
    }

    fun recordConferenceCall(
        startTime: Long,
        endTime: Long,
        contact: Contact?,
        callId: String?,
        currentParticipants: Set<Pair<String, String>>?,
        initMissingParticipants: Set<*>?,
        initiator: Boolean
    ) {
        // Unlike recordCall, no contact is required here, and the date is always set to now.
        var existingCall = Call()
        val calls =
            if (callId != null) findCallsByCallId(callId) else null
        if (!calls.isNullOrEmpty()) {
            existingCall = calls[0]
        }
        existingCall.call_id = callId
        existingCall.incoming = !initiator
        existingCall.date = Date()
        existingCall.conference = true
        existingCall.duration = if (startTime == 0L) startTime else (endTime - startTime)

        // Missed when initiator is false and initMissingParticipants is non-null and empty, or when
        // the stored incoming flag is set and the duration is 0. A null set makes the first clause
        // false.
        existingCall.missed = !initiator && initMissingParticipants?.isEmpty() == true ||
                existingCall.incoming == true && existingCall.duration == 0L

        contact?.let { existingCall.setContact(contact) }
        // Storing first gives a new call its id, which the participant query and the new
        // participant rows below depend on.
        callDao.insertOrReplace(existingCall)

        val participants = DatabaseManager.getConferenceParticipantDao()
            .queryBuilder()
            .where(
                ConferenceParticipantDao.Properties.Call_id.eq(existingCall.id)
            )
            .list()

        // Nicknames already stored for this call are collected so that each nickname gets at most
        // one participant row.
        val existingParticipantNames: MutableSet<String> = HashSet()
        for (existingParticipant in participants) {
            existingParticipantNames.add(existingParticipant.nickname)
        }

        currentParticipants?.let {
            for (con in it) {
                // Each pair holds a nickname first and a jid second; a nickname already stored, or
                // added earlier in this loop, is skipped even if its jid differs.
                if (existingParticipantNames.contains(con.first)) continue

                val participant = CallParticipant().also {
                    it.nickname = con.first
                    // When the jid resolves to a contact, the contact's stored jid is saved, which
                    // can differ from the pair's jid when the match came through the contact's
                    // other jids; otherwise the raw jid is kept.
                    val contact = contactRepository.findContactByJid(con.second)
                    if (contact != null) {
                        it.jid = contact.jid
                    } else {
                        it.jid = con.second
                    }
                    it.call_id = existingCall.id
                }

                participantHelper.participantDao.insert(participant)

                existingParticipantNames.add(con.first)
            }
        }
    }

}
