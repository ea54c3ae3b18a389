/*
 * Builds a per-device URL from the portal host and the device id, then sends the settings JSON and
 * the body through the API inside getResult.
 */
package app.appsettings

import endpoints.AppSettingsApi
import com.fenvotor.saltim.api.datasource.BaseDataSource
import app.profile.AppConfig
import app.device.DeviceService
import app.settings.PutAppSettingsBody

class AppSettingsRemoteDataSource(
        private val appSettingsAPI: AppSettingsApi,
        private val deviceService: DeviceService
) : BaseDataSource() {

    suspend fun putAppSettings(
            appSettingsJson: String,
            body: PutAppSettingsBody
    ) = getResult {
        val baseUrl = "https://${AppConfig.getPortalHost()}/api3/im"
        // The device id sits between the base path and app_settings.
        val path = "$baseUrl/${deviceService.getDeviceId()}/app_settings"
        appSettingsAPI.putAppSettings(path, appSettingsJson, body)
    }
}
