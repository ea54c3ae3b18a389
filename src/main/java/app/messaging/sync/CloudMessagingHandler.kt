package app.messaging.sync

import android.content.Context
import app.scope.AppIOScope
import com.google.firebase.messaging.FirebaseMessaging
import com.fenvotor.saltim.api.service.SyncTokenService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Fetches the client's message service token and syncs it with the server.
 */
class CloudMessagingHandler constructor(
    val context: Context?,
    val syncTokenService: SyncTokenService,
    private val appIOScope: AppIOScope
) {

    /**
     * Fetches the Firebase messaging token and passes it to [onTokenReceived].
     */
    fun fetchFcmToken(onTokenReceived: (token: String) -> Unit) {
        // A failed task is dropped silently, so onTokenReceived is then never called.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onTokenReceived(task.result)
            }
        }
    }

    suspend fun syncToken() = coroutineScope {
        Timber.i("syncToken")
        // The token arrives asynchronously, so syncToken returns before it does. The upload then
        // runs in appIOScope and is not awaited by this coroutine.
        fetchFcmToken { token ->
            Timber.i("Token received. invoking sync token service")
            // Sync client's message service token with server's
            appIOScope.launch {
                syncTokenService.syncToken(token)
            }
        }
    }
}
