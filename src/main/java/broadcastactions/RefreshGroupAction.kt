package broadcastactions

import com.fenvotor.saltim.broadcast.BroadcastHelper
import com.fenvotor.saltim.ui.viewmodel.BroadcastChannelActivityViewModel
import kotlinx.coroutines.CoroutineScope

/** Asks the server for the channel's details again and reloads its broadcasts. */
@Suppress("FunctionName")
fun RefreshGroupAction(viewModel: BroadcastChannelActivityViewModel, groupJid: String): suspend CoroutineScope.() -> Unit = {
    BroadcastHelper.fetchChannelInfo(groupJid)
    viewModel.loadBroadcasts(groupJid)
}
