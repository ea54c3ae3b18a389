package com.fenvotor.saltim.calls.ui.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.calls.ConferenceParticipantHelper
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.DatabaseManager
import events.ConferenceInvite

class CallTypeFragmentViewModel(
        val appRepository: ConferenceParticipantHelper
) : ViewModel() {

    private val callDao: CallDao = DatabaseManager.getCallDao()

    // Live data used to display list of [ConferenceInvite] in UI.
    val callsLiveData = MutableLiveData<List<ConferenceInvite>>()

    val countsLiveData = MutableLiveData<Map<Call, Int>>()

    val conferenceFlag = ObservableBoolean()

    val missedFlag = ObservableBoolean()

    // True while the calls are being loaded (the binding shows the loading bar).
    @JvmField
    val entitiesLoading = ObservableBoolean()

    /**
     * Load distinct calls with counts
     */
    fun loadCalls(missed: Boolean) : LinkedHashMap<Call, Int> {
        val callsBuilder = callDao.queryBuilder()
        callsBuilder.where(CallDao.Properties.Conference.eq(true))

        // Newest first, so the distinct pass below keeps the latest call of each participant
        // group.
        callsBuilder.orderDesc(CallDao.Properties.Date)

        if (missed) {
            // This adds to the conference condition, so both must hold.
            callsBuilder.where(CallDao.Properties.Missed.eq(true))
        }

        val calls = callsBuilder.list()!!

        // Map calls to participants and create a set - removing duplicates, retaining call order
        val participantsSet = HashSet<Set<String>>()
        // add returns false for a participant set already seen, so only the first call per set is
        // kept.
        val distinctCalls = calls.filter {
            val jids = appRepository.getParticipantJids(it.id!!)
            participantsSet.add(jids)
        }

        // Calculate call count and map to call
        return LinkedHashMap(distinctCalls.map { call ->
            val callCount = calls.count {
                // Counts all loaded calls with the same participants. For example, three calls
                // with the same two JIDs give a count of 3.
                appRepository.getParticipantJids(it.id!!) == appRepository.getParticipantJids(call.id!!)
            }
            Pair(call, callCount)
        }.toMap())
    }
}
