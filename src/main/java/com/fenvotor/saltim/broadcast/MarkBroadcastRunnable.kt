/*
 * Sends one broadcast status update on whichever thread runs it. The call names the channel by the
 * message's groupJid and the message by its correlationId, and sends the JSON body as text.
 */
package com.fenvotor.saltim.broadcast

import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.BroadcastMessage
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

/** Tells the server that [broadcastMessage] was [event] ("delivered" or "read") at the time in [body]. */
class MarkBroadcastRunnable(
    private val broadcastMessage: BroadcastMessage,
    private val event: String,
    private val body: JSONObject,
) : Runnable {
    override fun run() {
        try {
            // use closes the response whatever its code; only the code is logged.
            ApiUtils.apiMarkBroadcastAs(broadcastMessage.groupJid, broadcastMessage.correlationId, event, body.toString()).use {
                Timber.d("Marked broadcast %s as %s: %d", broadcastMessage.correlationId, event, it.code)
            }
        } catch (e: IOException) {
            Timber.e("Failed to mark broadcast ${broadcastMessage.correlationId} as $event: $e")
        }
    }
}
