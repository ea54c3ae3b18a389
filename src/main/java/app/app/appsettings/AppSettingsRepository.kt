/*
 * Sends app settings to the server and saves them locally. postAppSettings reads the stored
 * burn_settings value into the request body, sends it with the JSON through the remote data source
 * and logs the returned status. storeAppSettings writes burn_settings and the raw JSON, then posts
 * a change event on the default EventBus.
 */
package app.appsettings

import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.api.AppSettings
import com.fenvotor.saltim.api.model.ApiResult
import eventbus.AppSettingsChangedEvent
import app.events.EventBusService
import prefs.PreferenceStore
import app.device.PreferenceService
import app.settings.PutAppSettingsBody
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class AppSettingsRepository(
        private val remoteDataSource: AppSettingsRemoteDataSource,
        eventBusService: EventBusService,
        private val preferenceService: PreferenceService
) {
    /**
     * A stored burn_settings value that is not an integer string makes toInt throw here.
     */
    suspend fun postAppSettings(
            appSettingsJson: String
    ) {
        // A missing stored setting is sent as -1
        val autoBurnTtlSeconds = PreferenceStore
            .getString("burn_settings", null)?.toInt() ?: -1
        val body = PutAppSettingsBody(
            autoburn_ttl = autoBurnTtlSeconds,
        )
        val result = remoteDataSource.putAppSettings(appSettingsJson, body)
        // The result only produces a log line; nothing is retried or thrown.
        when (result.status) {
            ApiResult.Status.SUCCESS -> Timber.d("Successfully posted app settings")
            ApiResult.Status.ERROR -> Timber.e("Failed to post app settings")
            ApiResult.Status.LOADING -> Timber.d("Posting app settings")
            else -> {}
        }
    }

    fun storeAppSettings(
            appSettings: AppSettings,
            appSettingsJson: String
    ) {
        // burn_settings is written only when autoBurnTtl is non-null, and it is stored as that
        // value's own string form.
        appSettings.autoBurnTtl?.toInt()?.also {
            PrefsHelper.putString("burn_settings", appSettings.autoBurnTtl.toString())
        }
        PrefsHelper.putString("last_updated_app_settings", appSettingsJson)
        // Listeners are notified only after both preference writes.
        EventBus.getDefault().post(AppSettingsChangedEvent())
    }
}
