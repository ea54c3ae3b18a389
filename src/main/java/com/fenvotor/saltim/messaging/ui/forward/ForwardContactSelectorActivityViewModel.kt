/*
 * Holds the services the forward screen uses to send messages. send builds a message from a
 * builder and routes it to the velvator handler when the preference enables it, and to the event
 * bus service otherwise. The static notifyForwarded builds a fixed notification for a single jid
 * saying that the current user forwarded a message, and routes it the same way.
 */
package com.fenvotor.saltim.messaging.ui.forward

import androidx.lifecycle.ViewModel
import app.files.FileService
import app.calls.AttachmentRepository
import app.calls.GroupRepository
import app.velvator.OutgoingVelvatorHandler
import app.messages.MessageRepository
import app.scope.AppIOScope
import com.fenvotor.saltim.attachments.service.AttachmentService
import org.greenrobot.eventbus.EventBus
import fenvotor.com.saltim.R
import timber.log.Timber
import app.events.BroadcastEvents
import app.util3.JidUtils
import app.device.PreferenceService
import app.resources.ResourceService
import app.events.EventBusService

class ForwardContactSelectorActivityViewModel (
    val messageRepository: MessageRepository?,
    val appIOScope: AppIOScope,
    val attachmentService: AttachmentService,
    private val eventBusService: EventBusService,
    private val resourceService: ResourceService,
    val groupRepository: GroupRepository?,
    private val preferenceService: PreferenceService,
    private val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    jidUtils : JidUtils?,
    val fileService: FileService,
    val attachmentRepository: AttachmentRepository?
) : ViewModel() {

    /**
     * With velvator enabled, the message goes through the velvator handler. Otherwise it is posted on
     * the event bus.
     */
    fun send(builder : BroadcastEvents.MessageContent.MessageContentBuilder) {
        // The builder is built the same way in both branches; only the destination depends on the
        // velvator preference.
        if (!preferenceService.isVelvatorEnabled()) {
            val message = builder.build()
            eventBusService.post(message)
        } else {
            val message = builder.build()
            outgoingVelvatorHandler.OnSendRequest(message)
        }
    }

    companion object {
        @JvmStatic
        fun notifyForwarded(viewModel: ForwardContactSelectorActivityViewModel, myJid: String, chatSessionId: Int) {
            Timber.i("Notifying: $myJid that I've forwarded a message")
            // Fills the string resource with the user's own handle from preferences.
            val messageNotification =
                viewModel.resourceService.getString(R.string.user_forwarded_message, viewModel.preferenceService.getMyHandle())

            // The recipient list holds only myJid, the arguments are positional, and chatSessionId
            // is passed last.
            val notification = BroadcastEvents.MessageContent(
                mutableListOf(myJid),
                messageNotification,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                true,
                "forward",
                null,
                false,
                chatSessionId
            )

            // This follows the same velvator-or-bus choice as send, but posts on the default
            // EventBus directly.
            if (viewModel.preferenceService.isVelvatorEnabled()) {
                viewModel.outgoingVelvatorHandler.OnSendRequest(notification)
            } else {
                EventBus.getDefault().post(notification)
            }
        }
    }
}
