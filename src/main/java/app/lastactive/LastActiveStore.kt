package app.lastactive

import app.device.DeviceService
import app.profile.AppConfig
import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult
import endpoints.LastActiveApi

/** Asks the portal, as this device, when a contact was last active. */
class LastActiveStore(
    private val lastActiveApi: LastActiveApi,
    private val deviceService: DeviceService
) : BaseDataSource() {

    suspend fun getLastActive(jid: String): ApiResult<LastActiveResponse> = getResult {
        lastActiveApi.getLastActive("https://${AppConfig.getPortalHost()}/api3/im/${deviceService.getDeviceId()}/last_active_get", jid)
    }
}
