/*
 * Holds the avatar API client and device service that the avatar request extensions use, and
 * builds the base URL they prefix to each device path.
 */
package app.avatars.data

import androidx.compose.runtime.internal.StabilityInferred
import app.profile.AppConfig
import com.fenvotor.saltim.api.datasource.BaseDataSource
import app.device.DeviceService
import endpoints.AvatarApi

@StabilityInferred(parameters = 0)
class AvatarRemoteDataSource(
    val avatarApi: AvatarApi,
    val deviceService: DeviceService,
) : BaseDataSource() {

    companion object {
        // Base URL of the portal's IM API.
        fun buildBaseUrl(dataSource: AvatarRemoteDataSource): String {
            // The portal host is read from AppConfig on each call rather than kept here.
            return "https://${AppConfig.getPortalHost()}/api3/im"
        }
    }
}
