/*
 * Fetches one-time keys for a jid from the portal's IM API, building the full request URL by hand
 * and wrapping the call in getResult.
 */
package com.fenvotor.saltim.olm.network

import app.profile.AppConfig
import com.fenvotor.saltim.api.datasource.BaseDataSource
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.api.network.OlmApi
import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import app.device.DeviceService
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class OlmRemoteDataSource(
    private val olmApi: OlmApi,
    private val deviceService: DeviceService
) : BaseDataSource() {

    private fun encodeForUrl(input: String?): String = URLEncoder.encode(input, StandardCharsets.UTF_8.name())

    private fun getBaseUrl(): String   = "https://${AppConfig.getPortalHost()}/api3/im"

    private fun getDeviceId()  = deviceService.getDeviceId()

    suspend fun getOtk(jid: String?): ApiResult<OlmPreKeyGet> = getResult {
        // The device ID goes in the path and the jid is form-encoded in the query, so a jid such
        // as a@b/c is sent as a%40b%2Fc.
        val url = getBaseUrl() + "/" + getDeviceId() + "/olm_otk_get?jid=" + encodeForUrl(jid)
        olmApi.getOtk(url)
    }
}
