/*
 * Sends the device's push token to the server through ApiUtils.apiHello, but only when an account
 * exists. The work runs on the IO dispatcher, and any failure is logged rather than thrown, so
 * callers never see errors.
 */
package com.fenvotor.saltim.api.service

import kotlinx.coroutines.Dispatchers
import com.fenvotor.saltim.api.ApiUtils
import app.device.DeviceInfoProvider
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import app.saltaccount.SaltAccountService

class SyncTokenService(
    private val deviceInfoProvider: DeviceInfoProvider,
    private val saltAccountService: SaltAccountService
) {

    private fun createJsonBody(token: String?) = JSONObject().put("gcm_token", createFcmInfo(token))

    /**
     * With org.json, putting a null value removes the key, so a null token yields
     * {"gcm_token":{"name":appId}}.
     */
    private fun createFcmInfo(token: String?) = JSONObject().put("name", getApplicationId()).put("token", token)

    private fun getApplicationId() = deviceInfoProvider.getApplicationId()

    internal fun getRequest(token: String?) = createJsonBody(token).toString()

    internal fun hasAccount() = saltAccountService.hasAccount()

    suspend fun syncToken(token: String?) = withContext(Dispatchers.IO) {
        Timber.i("syncToken invoked")
        // Without an account, no request is made at all.
        if (!hasAccount()) {
            Timber.i("Ignoring token sync as the user has no account")
            return@withContext
        }

        try {
            Timber.i("Sending cloud messaging token via 'hello'")
            val response: Response = ApiUtils.apiHello(getRequest(token))

            // use closes the response even if the logging throws.
            response.use {
                if (response.isSuccessful) {
                    Timber.i("Token successfully sync'ed")
                } else {
                    Timber.e("Failed to sync token: code: ${response.code} ${response.message}")
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }
}
