package messages

import android.app.Activity
import conversation.viewholder.AudioMessageViewHolder
import permission.PermissionChecker

/**
 * The list of messages as its rows see it: the screen it is shown in and the permission checks
 * they need before playing a voice note.
 */
interface MessageListHost {
    val hostActivity: Activity
    val permissionChecker: PermissionChecker

    /** What an audio row is handed as its click callback: the list it belongs to. */
    class AudioMessageListener(val host: MessageListHost) : AudioMessageViewHolder.AudioHolderCallback
}
