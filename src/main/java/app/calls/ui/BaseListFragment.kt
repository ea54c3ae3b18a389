package app.calls.ui

import app.di.FragmentComponentImpl
import com.fenvotor.saltim.calls.model.CallType
import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.db.CallDao
import com.fenvotor.saltim.db.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hilt base of a page of the calls tab (CallTypeFragment), and the loading of its calls.
 */
abstract class BaseListFragment : CallsBaseFragment() {

    override fun inject(component: FragmentComponentImpl) {
        if (this is CallTypeFragment) {
            adapter = component.activityComponent.callListAdapter.get()
            callService = component.component.groupManager.get()
            burnService = component.component.conversationManager.get()
            permissionService = component.component.imageLoader.get()
        } else {
            super.inject(component)
        }
    }

    /**
     * Loads the calls of [callType] into the view model's counts, newest first: one-to-one calls
     * one row per contact, conference calls one row per set of participants, each with the number
     * of calls it stands for. The missed page has the missed calls only.
     */
    suspend fun loadCalls(callType: CallType, viewModel: CallTypeFragmentViewModel) {
        val missed = callType == CallType.MISSED
        viewModel.missedFlag.set(missed)
        viewModel.conferenceFlag.set(callType == CallType.CONFERENCE)
        viewModel.entitiesLoading.set(true)
        val counts = withContext(Dispatchers.IO) {
            val result = LinkedHashMap<Call, Int>()
            if (callType != CallType.CONFERENCE) {
                val builder = DatabaseManager.getCallDao().queryBuilder()
                    .where(CallDao.Properties.Conference.eq(false))
                    .orderDesc(CallDao.Properties.Date)
                if (missed) builder.where(CallDao.Properties.Missed.eq(true))
                for (calls in builder.list().groupBy { it.contact_jid }.values) {
                    result[calls.first()] = calls.size
                }
            }
            result.putAll(viewModel.loadCalls(missed))
            result
        }
        viewModel.countsLiveData.value = counts
        viewModel.entitiesLoading.set(false)
    }
}
