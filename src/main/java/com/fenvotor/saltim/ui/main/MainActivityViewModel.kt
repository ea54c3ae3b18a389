package com.fenvotor.saltim.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.calls.signaling.CallManager2
import app.calls2.RoomListLoader
import app.chat.ConnectionManager
import app.chat.XmppConnectionService
import app.device.DeviceService
import app.device.PreferenceService
import app.ixrolix.IxrolixService
import app.logging.LogTreeSetup
import app.main.listeners.updateUnreadMessageCount
import app.messages.MessageRepository
import app.messaging.sync.CloudMessagingHandler
import app.notification.service.NotificationService
import app.usecases.MainScreenUseCase
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.voip.CallManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main screen state: the unread and missed-call badge counts, the connection, the re-home state.
 * The bodies of the count updates are in app.main.listeners (MainActivityViewModelTasks).
 */
class MainActivityViewModel(
    val preferenceService: PreferenceService,
    val notificationService: NotificationService,
    val deviceService: DeviceService,
    val cloudMessagingTokenFetcher: CloudMessagingHandler,
    val stanzaSender: ConnectionManager?,
    val callManager: CallManager?,
    val roomListLoader: RoomListLoader,
    val ixrolixState: IxrolixService,
    val sessionManager: CallManager2,
    val connectionManager: XmppConnectionService,
    val logTreeSetup: LogTreeSetup,
    val mainScreenUseCase: MainScreenUseCase,
    val messageRepository: MessageRepository
) : ViewModel() {

    val unreadMessageCount = MutableLiveData<Long>()

    val missedCallCount = MutableLiveData<Long>()

    /** Set on the first resume; from then on the bottom navigation is rebuilt without delay. */
    var isFirstResume = false

    /** How long the main screen waits after resuming before it shows a pending re-home request. */
    val ixrolixDelayMs = 2000L

    fun updateMessagesUnreadCount() = updateUnreadMessageCount()

    /**
     * Says hello in the background: a newer version in the answer is stored in "upgrade.prefs"
     * and announced with UpgradeAvailableEvent, which the main screen shows as the upgrade dialog.
     */
    suspend fun checkForUpgrade() {
        withContext(Dispatchers.Main) {
            HelloTask(null, true, false, false).execute()
        }
    }
}
