package com.fenvotor.saltim.conversation.ui.activity

import com.fenvotor.saltim.db.Message2

/**
 * Sort messages by delivered time using this comparator
 */
class MessageDeliveredComparator<T> : Comparator<Message2> {
    /**
     * Sorts ascending by delivered_time. compareValues orders a null time before any value.
     */
    override fun compare(message1: Message2, message2: Message2) =
            compareValues(message1.delivered_time, message2.delivered_time)
}
