/*
 * Message adapter whose rows are never selectable and which turns audio length and progress
 * callbacks into partial-change payloads. Each callback looks the message up by id and, when it is
 * found, notifies adapter position 0 with a list payload that carries the real row position inside
 * it.
 */
package app.chat.broadcast

import android.app.Activity
import app.audio.AudioPlayer2
import permission.PermissionChecker
import messages.AudioMessageType
import messages.MessageAdapter as BaseMessageAdapter
import app.media.ImageCache as MessageAdapterListener
import app.media.AvatarLoader as MessageAdapterService

class AudioMessageAdapter(
    activityContext: Activity,
    audioProgressListener: AudioPlayer2,
    permissionService: PermissionChecker,
    messageAdapterService: MessageAdapterService,
    listener: MessageAdapterListener?,
) : BaseMessageAdapter(
    activityContext,
    audioProgressListener,
    permissionService,
    messageAdapterService,
    listener
) {
    override fun isSelectableAt(position: Int): Boolean {
        return false
    }

    /**
     * messageId must be non-null; a null id throws NullPointerException here, and the same holds
     * in onAudioProgress.
     */
    override fun onAudioMax(position: Int, messageId: Long?) {
        notifyAudioMax(position, messageId!!)
    }

    override fun onAudioProgress(position: Int, messageId: Long?) {
        notifyAudioProgress(position, messageId!!)
    }

    /**
     * The payload is [0, position, correlation_id, AUDIO_MAX]; for row 5 it is [0, 5,
     * correlationId, AUDIO_MAX]. An id with no stored message sends nothing.
     */
    fun notifyAudioMax(position: Int, messageId: Long) {
        val m = messageRepository.findMessageById(messageId)
        if (m != null) {
            val payload = ArrayList<Any?>()
            payload.add(0, 0)
            payload.add(1, position)
            payload.add(2, m.correlation_id)
            payload.add(3, AudioMessageType.AUDIO_MAX)
            notifyItemChanged(0, payload)
        }
    }

    /**
     * Five elements, [1, position, messageId, false, AUDIO_PROGRESS], unlike the four-element max
     * payload; the lookup only decides whether to send.
     */
    fun notifyAudioProgress(position: Int, messageId: Long) {
        val message = messageRepository.findMessageById(messageId)
        if (message != null) {
            val payload = ArrayList<Any?>()
            payload.add(1)
            payload.add(position)
            payload.add(messageId)
            payload.add(false)
            payload.add(AudioMessageType.AUDIO_PROGRESS)
            notifyItemChanged(0, payload)
        }
    }
}
