/*
 * Handles Firebase Cloud Messaging callbacks. For each incoming message it builds the data map if
 * there is none and logs the tag. It then, on the main dispatcher, fetches the FCM token through
 * cloudMessagingHandler, with TokenSaveAction as the save callback, and calls
 * ConnectionManager.connectAndAvailability(). A new token goes to the handler's syncTokenService
 * on a GlobalScope coroutine. cloudMessagingHandler is lateinit, so it must be assigned before
 * either callback runs.
 */
package com.fenvotor.saltim.cloud.messaging

import androidx.collection.ArrayMap
import app.chat.ConnectionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import messaging.BaseMessagingService
import app.messaging.sync.CloudMessagingHandler
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class CloudMessagingListenerService : BaseMessagingService() {
    lateinit var cloudMessagingHandler: CloudMessagingHandler

    ///////////////////////////////////////////////////////////////
    //// Methods - FCM
    ///////////////////////////////////////////////////////////////

    override fun onMessageReceived(message: RemoteMessage) {
        //Add notification data if there is none
        if (message.data == null) {
            val data = ArrayMap<String, String>()
            for (key in message.extras.keySet()) {
                val value = message.extras[key]
                if (value is String) {
                    // Only String extras are copied, and the keys FCM adds itself (google.*,
                    // gcm.*, from, message_type, collapse_key) are skipped, so the map holds just
                    // the sender's payload.
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data[key] = value
                    }
                }
            }
            message.data = data
        }

        Timber.i("[NOTIFICATIONS] FCM onMessageReceived. Tag:${message.data["tag"]}")
        GlobalScope.launch(Dispatchers.Main) {
            cloudMessagingHandler.fetchFcmToken(TokenSaveAction)
            ConnectionManager.connectAndAvailability()
        }
    }

    override fun onNewToken(token: String) {
        Timber.i("[NOTIFICATIONS] onNewToken")
        GlobalScope.launch {
            val handler = cloudMessagingHandler
            Timber.i("Received new token")
            handler.syncTokenService.syncToken(token)
        }
    }
}
