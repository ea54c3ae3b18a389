package app.icn

import com.fenvotor.saltim.db.Message2

/**
 * In-conversation notices ("ICN": screenshot, recording, forward) are stored as group-event
 * messages; their kind is the message's icn_type.
 */
object IcnUtils {

    @JvmStatic
    fun isIcnMessage(message: Message2): Boolean = message.group_event == true && message.icn_type != null
}
