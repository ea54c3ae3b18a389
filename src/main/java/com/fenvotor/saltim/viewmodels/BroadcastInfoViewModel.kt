package com.fenvotor.saltim.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.device.PreferenceService
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.db.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

/**
 * The read statistics of one broadcast ([broadcastId]), fetched from the channel's server.
 */
class BroadcastInfoViewModel(private val preferences: PreferenceService) : ViewModel() {

    /** The broadcast shown, set by the screen before the first refresh. */
    var broadcastId: Long = -1L

    /** The statistics as the screen's texts show them; null when they could not be fetched. */
    @JvmField
    val stats = MutableLiveData<BroadcastHelper.Stats?>()

    /** True while statistics are being fetched. */
    @JvmField
    val loading = MutableLiveData(false)

    /** The delivery counts of the last successful fetch. */
    val broadcastStats = MutableLiveData<BroadcastHelper.DeliveryStats?>()

    /** Set when a fetch failed, so the screen asks for another refresh. */
    val showRefresh = MutableLiveData(false)

    /** The server's broadcast channels policy decides whether the broadcast may be passed on. */
    inner class Settings {
        fun isEnabled(): Boolean = preferences.getBoolean("broadcast_channels", true)
    }

    val settings = Settings()

    /** Fetches the statistics again: {"sent": n, "delivered": n, "read": n} from the channel. */
    fun refresh() {
        loading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val message = DatabaseManager.getBroadcastMessageDao().load(broadcastId)
            var delivery: BroadcastHelper.DeliveryStats? = null
            if (message != null) {
                try {
                    ApiUtils.apiGetStatsFor(message.groupJid, message.correlationId).use { response ->
                        if (response.isSuccessful) {
                            val json = JSONObject(response.body!!.string())
                            delivery = BroadcastHelper.DeliveryStats(json.optInt("delivered"), json.optInt("sent"), json.optInt("read"))
                        }
                    }
                } catch (e: IOException) {
                    Timber.e("Failed to fetch broadcast stats: $e")
                } catch (e: JSONException) {
                    Timber.e("Failed to parse broadcast stats: $e")
                }
            }
            val fetched = delivery
            stats.postValue(fetched?.let {
                BroadcastHelper.Stats(it.read, if (it.sent > 0) it.read * 100 / it.sent else 0, it.sent)
            })
            broadcastStats.postValue(fetched)
            showRefresh.postValue(fetched == null)
            loading.postValue(false)
        }
    }
}
