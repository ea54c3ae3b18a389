package app.velvator

import app.chat2.ChatHelpers
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.delay

// NB: doesn't implement Runnable.
class ProcessNextMessageJob(
    private val message: Message2,
    private val velvaTorHandler: OutgoingVelvatorHandler) {

    /**
     * Does nothing unless an edit is pending. It sets processing before the one-second delay, then
     * hands the message on. Call it from a coroutine.
     */
    suspend fun run() {
        if (ChatHelpers.isEditPending(message)) {
            // Flag set true.
            velvaTorHandler.processing = true
            // Leave a second between sending each edit.
            delay(1000L)
            // Continue processing key bag.
            velvaTorHandler.prepareVelvatorRecipients(message, velvaTorHandler)
        }
    }
}
