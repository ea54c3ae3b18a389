package app.lastactive

import app.events.EventBusService
import com.fenvotor.saltim.api.model.ApiResult
import events.LastActiveEvent
import timber.log.Timber

/** Fetches a contact's last-active time and announces it to the open contact screens. */
class LastActiveService(
    private val lastActiveStore: LastActiveStore,
    private val eventBusService: EventBusService
) {

    /** A failed request is only logged; the screens keep what they show. */
    suspend fun requestLastActive(jid: String) {
        val result = lastActiveStore.getLastActive(jid)
        val lastActive = result.data
        if (result.status == ApiResult.Status.SUCCESS && lastActive != null) {
            eventBusService.post(LastActiveEvent(lastActive.timestamp))
        } else {
            Timber.w("Could not fetch last active for $jid: ${result.message}")
        }
    }
}
