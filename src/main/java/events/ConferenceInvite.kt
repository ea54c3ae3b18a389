package events

import org.jxmpp.jid.EntityBareJid

/**
 * A conference room that can be joined: its [room] address and display [name]. Equal rooms are
 * listed once.
 */
data class ConferenceInvite(val room: EntityBareJid, val name: String) {
    /** The room address, under the name ConferenceRoom reads. */
    @JvmField
    val roomAddress: EntityBareJid = room

    /** The room's display name, under the name ConferenceRoom reads. */
    @JvmField
    val roomName: String = name

    /** The name the incoming-conference screen is started with. */
    val roomId: String
        get() = name
}
