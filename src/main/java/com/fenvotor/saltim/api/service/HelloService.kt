/*
 * Builds the JSON body that describes the device and, optionally, its push token, and parses the
 * server's reply into a Hello object. Device fields come from the DeviceService's
 * DeviceInfoProvider, and parsing uses Jackson with the Kotlin module.
 */
package com.fenvotor.saltim.api.service

import android.os.Build
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.fenvotor.saltim.api.Hello
import app.device.DeviceInfoProvider
import app.device.DeviceService
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

open class HelloService(private val deviceService: DeviceService) {

    private fun createFCMInfo(token: String): JSONObject {
        return JSONObject()
            .put(JSON_NAME, "example.app.messenger")
            .put(JSON_TOKEN, token)
    }

    private fun getDeviceInfo(): JSONObject {
        val deviceInfoProvider: DeviceInfoProvider = deviceService.deviceInfoProvider

        return JSONObject()
            .put("os", deviceInfoProvider.getDeviceOs())
            .put("model", deviceInfoProvider.getDeviceModelInfo())
            .put("version", deviceInfoProvider.getDeviceVersionInfo())
            .put("app_id", deviceInfoProvider.getApplicationId())
            .put("app_version", deviceInfoProvider.getApplicationVersion())
    }

    /**
     * A null fcmToken leaves out gcm_token entirely, giving {"device_info":{...}}; otherwise
     * gcm_token holds {"name":...,"token":fcmToken}.
     */
    fun createJsonBody(fcmToken: String?): JSONObject {
        val json = JSONObject()
            .put(JSON_DEVICE_INFO, getDeviceInfo())
            .apply {
                fcmToken?.let {
                    put(JSON_GCM_TOKEN, createFCMInfo(it))
                }
            }
        return json
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON or does not map onto Hello,
     * because Jackson reports parse errors as IOExceptions. Unknown fields in the reply are
     * ignored rather than failing the parse.
     */
    fun createHello(helloResponse: String) = try {
        ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerKotlinModule()
            .readValue(helloResponse, Hello::class.java)
    } catch (ex: IOException) {
        Timber.e("Failed to parse hello response ${ex.message}")
        null
    }

    companion object {
        const val JSON_NAME = "name"
        const val JSON_TOKEN = "token"
        const val JSON_DEVICE_INFO = "device_info"
        const val JSON_GCM_TOKEN = "gcm_token"
    }
}
