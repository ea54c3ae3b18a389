/*
 * Tells the portal that a notification was shown for the message with a given packet id, using a
 * fire-and-forget GET to a URL built from the portal host, the device id and the packet id. It
 * reuses the shared client's settings through newBuilder and adds redirect following. The outcome
 * is only logged.
 */
package com.fenvotor.saltim.api.service

import app.profile.AppConfig
import app.device.DeviceService
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

open class NotificationRaisedNotifierService(private val deviceService: DeviceService) {

    private val okHttpClient: OkHttpClient = ApiClientProvider.getClient()
        .newBuilder()
        .followRedirects(true)
        .build()

    private fun getPortalHost() = AppConfig.getPortalHost()

    private fun getUrl(packetId: String) = "https://${getPortalHost()}/ping/event/notified/${getDeviceId()}/${packetId}"

    private fun getRequest(packetId: String) = Request.Builder()
        .url(getUrl(packetId))
        .method("GET", null)
        .build()

    /**
     * This is open and getUrl calls it, so an override changes the id in every URL.
     */
    open fun getDeviceId() = deviceService.getDeviceId()

    open fun notifyNotificationRaised(packetId: String) {
        Timber.i("$FILTER Attempting to notify notification raised for message with packetId: $packetId to url: ${getUrl(packetId)}")

        okHttpClient.newCall(getRequest(packetId))
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Timber.e("$FILTER Failed to notify notification raised for message with packetId: $packetId. $e")
                }

                // This runs on an OkHttp background thread; any non-2xx code counts as a failure
                // and is logged with its code and message.
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        Timber.i("$FILTER Successfully notified notification raised for message with packetId: $packetId")
                        Timber.i("$FILTER Response: $response")
                    } else {
                        Timber.e("$FILTER Failure response when attempting to notify notification raised for message with packetId: $packetId. Code: ${response.code}. Message: ${response.message}")
                    }
                    // Closing releases the connection to the pool; without it, connections leak.
                    response.body?.close()
                    response.close()
                }
            })
    }

    companion object {
        const val FILTER = "[NOTIFY-NOTIFICATION_RAISED]"
    }
}
