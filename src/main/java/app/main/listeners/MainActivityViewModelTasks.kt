/*
 * Extension functions on the main view model that refresh counters and sync the messaging token;
 * postValue lets the counts be updated from background threads.
 */
package app.main.listeners

import app.messaging.sync.SyncTokenLauncher
import com.fenvotor.saltim.ui.main.MainActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun MainActivityViewModel.updateUnreadMessageCount() {
    unreadMessageCount.postValue(messageRepository.unreadCount)
}

fun MainActivityViewModel.updateMissedCallCount() {
    missedCallCount.postValue(mainScreenUseCase.unseenMissedCallCount())
}

suspend fun MainActivityViewModel.syncCloudMessagingToken() {
    // Runs the launcher block on the IO dispatcher and suspends until it returns.
    withContext(Dispatchers.IO, SyncTokenLauncher(cloudMessagingTokenFetcher))
}

fun MainActivityViewModel.updateConferenceRooms() {
    mainScreenUseCase.update()
}
