package broadcastactions

import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel
import kotlinx.coroutines.CoroutineScope

/** On opening a channel: the broadcast notification goes while unread broadcasts are shown. */
@Suppress("FunctionName")
fun LoadBroadcastsAction(viewModel: BroadcastChannelActivityViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.cancelNotificationsLiveData.value = viewModel.hasUnreadBroadcasts()
}
