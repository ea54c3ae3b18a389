/*
 * Deferred save: calls conversationViewModel.saveFile with fileName and a one-element list holding
 * the message, and does nothing when fileName is null.
 */
package com.fenvotor.saltim.conversation.ui.activity

import com.fenvotor.saltim.db.Message2

class SaveFileAction(
        private val fileName: String?,
        private val activity: AbstractConversationActivity,
        private val message: Message2
) : Function0<Unit> {

    override fun invoke() {
        if (fileName != null)
            activity.conversationViewModel.saveFile(fileName,
                    listOf(message))
    }
}
