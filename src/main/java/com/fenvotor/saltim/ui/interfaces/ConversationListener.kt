package com.fenvotor.saltim.ui.interfaces

import com.fenvotor.saltim.db.Message2

/**
 * What a message row reports to the conversation screen that hosts it. The rows reach the screen
 * through their view's context, so every conversation activity implements this.
 */
interface ConversationListener {
    /** The burn icon of a row was tapped. */
    fun onBurnMessage(message: Message2)

    /** A row was tapped while messages are being selected. */
    fun onMessageSelected(message: Message2)

    /** The reply preview inside a row was tapped: show the message it answers. */
    fun onReplyClicked(message: Message2)

    /** A row at this position showed or hid its details. */
    fun onDetailsToggled(position: Int)

    /** A row was long-pressed. */
    fun onMessageLongPressed(message: Message2)
}
