/*
 * Reports to the portal that the message with a given packet id was delivered, by firing an
 * asynchronous GET whose URL embeds the device id and the packet id. The client is derived from
 * the shared one, so it keeps that client's timeouts and User-Agent header and adds redirect
 * following. Results are only logged and are never returned to the caller.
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

open class DeliveryNotifierService(private val deviceService: DeviceService) {

    private val okHttpClient: OkHttpClient = ApiClientProvider.getClient()
        .newBuilder()
        .followRedirects(true)
        .build()

    private fun getPortalHost() = AppConfig.getPortalHost()

    private fun getUrl(packetId: String) = "https://${getPortalHost()}/ping/event/delivery/${getDeviceId()}/${packetId}"

    private fun getRequest(packetId: String) = Request.Builder()
        .url(getUrl(packetId))
        .method("GET", null)
        .build()

    open fun getDeviceId() = deviceService.getDeviceId()

    open fun notifyMessageDelivered(packetId: String) {
        Timber.i("$FILTER Attempting to notify delivery of message with packetId: $packetId to url: ${getUrl(packetId)}")

        // enqueue returns at once and the callbacks run on an OkHttp dispatcher thread, so the
        // caller gets no result or error.
        okHttpClient.newCall(getRequest(packetId))
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Timber.e("$FILTER Failed to notify delivery of message with packetId: $packetId. $e")
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        Timber.i("$FILTER Successfully notified delivery of message with packetId: $packetId")
                        Timber.i("$FILTER Response: $response")
                    } else {
                        Timber.e("$FILTER Failure response when attempting to notify delivery of message with packetId: $packetId. Code: ${response.code}. Message: ${response.message}")
                    }
                    // Closing the response releases its connection for reuse; skipping this would
                    // leak connections.
                    response.body?.close()
                    response.close()
                }
            })
    }

    companion object {
        const val FILTER = "[NOTIFY-DELIVERY]"
    }
}
