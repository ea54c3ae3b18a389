/*
 * Builds per-device mpop URLs and wraps each MPopApi call in BaseDataSource.getResult. getInfo and
 * invite return that result, while deactivate reduces it to true only on SUCCESS.
 */
package app.mpop

import app.profile.AppConfig
import app.device.DeviceService
import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult

class MPopRemoteDataSource(
        val mPopApi: MPopApi,
        val deviceService: DeviceService
): BaseDataSource() {

    val baseUrl: String
        get() = "https://${AppConfig.getPortalHost()}/api3/im"

    suspend fun getInfo() = getResult { mPopApi.getInfo("$baseUrl/${deviceService.getDeviceId()}/mpop") }
    suspend fun invite() = getResult { mPopApi.invite("$baseUrl/${deviceService.getDeviceId()}/mpop/invite") }
    suspend fun deactivate(id: String) = getResult { mPopApi.deactivate("$baseUrl/${deviceService.getDeviceId()}/mpop/$id/deactivate") }.status == ApiResult.Status.SUCCESS
}
