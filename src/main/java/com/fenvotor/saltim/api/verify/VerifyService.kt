/*
 * Sends an invitation key with a description of the device to the verification API and turns the
 * reply into a VerifiedMessage. verify builds the body through the private helpers, logs a masked
 * copy, posts the body, and maps each outcome to either a parsed message or an error message.
 */
package com.fenvotor.saltim.api.verify

import android.os.Build

import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.api.VerifiedMessage

import app.device.DeviceService

import app.resources.ResourceService

import org.json.JSONObject

import fenvotor.com.saltim.R

import timber.log.Timber

open class VerifyService(private val deviceService: DeviceService,
                    private val resourceService: ResourceService){
    /**
     * Only a successful response with a body yields a parsed message or the server's error reason.
     * A failed response or a null body ends at the incorrect-passcode error below. A body that is
     * not JSON makes JSONObject throw out of verify.
     */
    fun verify(key: String): VerifiedMessage {
        val json = getVerifyJsonBody(key)
        // The invitation key is masked so it never reaches the logs
        Timber.i("Sending verification body: ${JSONObject(json.toString()).put("invitation_key", "***")}")
        // The masked log text came from a parsed copy, so the body sent here still carries the
        // real key.
        val response = ApiUtils.apiVerify(json.toString(), key)
        response.use {
            if(response.isSuccessful) {
                response.body?.run {
                    val responseString = string()
                    val json = JSONObject(responseString)
                    val status = json.optString("status", "")
                    val reason = json.optString("reason", "")
                    // status is compared ignoring case, and a missing status or reason reads as an
                    // empty string.
                    return if (status.equals("error", true)) VerifiedMessage("error", reason)
                    else VerifiedMessage(JSONObject(responseString))
                }
            }
        }
        return VerifiedMessage("error", resourceService.getString(R.string.incorrect_passcode))
    }

    private fun getVerifyJsonBody(key: String): JSONObject = JSONObject().apply {
        put("invitation_key", key)
        put("device_info", getDeviceInfoJson())
        put("mpop", true)
    }

    private fun getDeviceInfoJson(): JSONObject = JSONObject().apply {
        put("os", "android")
        put("model", getModelInfo())
        put("version", getVersionInfo())
        put("app_id", getAppIdInfo())
        put("app_version", getAppVersion())
    }

    private fun getModelInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    private fun getVersionInfo(): String = Build.VERSION.RELEASE

    private fun getAppVersion(): String = "11.32.0"

    private fun getAppIdInfo(): String = "com.example.messenger"
}
