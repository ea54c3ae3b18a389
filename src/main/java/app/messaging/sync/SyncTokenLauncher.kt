package app.messaging.sync

import kotlinx.coroutines.CoroutineScope

/**
 * The block that syncs the cloud messaging token in the context it is launched with (the main
 * screen's view model runs it on Dispatchers.IO).
 */
class SyncTokenLauncher(private val cloudMessagingTokenFetcher: CloudMessagingHandler) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = cloudMessagingTokenFetcher.syncToken()
}
