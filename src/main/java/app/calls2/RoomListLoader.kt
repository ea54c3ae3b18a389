/*
 * Collects the conference rooms that are offered to the user as ConferenceInvite entries, using
 * the application's conference manager and its multi-user chat manager. Hosted rooms on the
 * configured conference host are listed from the server and kept only when their room info has a
 * non-empty description. Joined rooms are added only when they are the active conference. Names
 * ending in ')' lose everything from the first '(' onward. The results are deduplicated by room
 * JID, keeping the first entry seen, so a hosted entry wins over a joined one.
 */
package app.calls2

import android.content.Context
import app.chat.XmppConnectionService
import events.ConferenceInvite
import app.util3.JidUtils
import app.profile.AppConfig
import com.fenvotor.saltim.SaltIMApplication
import org.jivesoftware.smackx.muc.HostedRoom
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import timber.log.Timber

class RoomListLoader(
    val context: Context, val roomFilter: JidUtils,
    xmppConnectionService: XmppConnectionService,
) {
    init {
        // Reads the configured conference host; the value is not kept.
        AppConfig.getConferenceHost()
    }

    fun loadAvailableRooms(): ArrayList<ConferenceInvite> {
        val uniqueRooms = LinkedHashSet<ConferenceInvite>()
        // Throws ClassCastException if the context is not the application object.
        val application = context as SaltIMApplication
        // Not being connected or having no conference manager gives an empty list at once. A
        // missing connection handler or chat manager also gives an empty list, because uniqueRooms
        // stays empty.
        if (!application.isConnected) {
            return ArrayList()
        }
        val conferenceManager = application.getConferenceManager()
        if (conferenceManager == null) {
            return ArrayList()
        }
        val connectionHandler = conferenceManager.connectionHandler
        if (connectionHandler != null) {
            val multiUserChatManager = connectionHandler.chatManager
            if (multiUserChatManager != null) {
                try {
                    val hostedRooms: MutableList<HostedRoom> =
                        ArrayList()
                    // An invalid host string or a failing server query throws into the outer
                    // catch, and the whole result becomes an empty list.
                    val list = multiUserChatManager.getHostedRooms(JidCreate.domainBareFromOrThrowUnchecked(AppConfig.getConferenceHost()))
                    // A null result is treated as empty, and toList copies it before filtering.
                    val iterator = (list ?: emptyList<HostedRoom>()).toList().iterator()
                    while (true) {
                        if (!iterator.hasNext()) {
                            break
                        }
                        val hostedRoom = iterator.next() as HostedRoom
                        val jid = hostedRoom.getJid()
                        // Keeps only rooms whose domain part equals the conference host.
                        if (!roomFilter.isExcludedRoom(jid)) {
                            hostedRooms.add(hostedRoom)
                        }
                    }
                    val joinedRooms2 = multiUserChatManager.getJoinedRooms()
                    val joinedRooms = (joinedRooms2 ?: emptySet<EntityBareJid>()).toList()
                    val filteredJoinedRooms =
                        ArrayList<EntityBareJid>()
                    for (joinedRoom in joinedRooms) {
                        if (!roomFilter.isExcludedRoom(joinedRoom)) {
                            filteredJoinedRooms.add(joinedRoom)
                        }
                    }
                    Timber.i("Received " + hostedRooms.size + " hosted rooms")
                    Timber.i("Received " + filteredJoinedRooms.size + " joined rooms")
                    for (hostedRoom2 in hostedRooms) {
                        try {
                            // Runs one room info query per hosted room; a failure is logged and
                            // skips only that room.
                            val roomInfo = multiUserChatManager.getRoomInfo(hostedRoom2.getJid())
                            if (roomInfo != null && (roomInfo.getDescription() != null) && !roomInfo.getDescription().isEmpty()) {
                                val jid2 = hostedRoom2.getJid()
                                var name = hostedRoom2.getName()
                                // Example: 'Sales (4)' becomes 'Sales ' with its trailing space
                                // kept, while a name ending in ')' that has no '(' stays whole.
                                if (name.endsWith(")", false)) {
                                    name = name.substringBefore("(")
                                }
                                uniqueRooms.add(ConferenceInvite(jid2, name))
                            }
                        } catch (e: Exception) {
                            Timber.e("Failed to parse hosted room info for: " + hostedRoom2.getJid())
                        }
                    }
                    val iterator3 = filteredJoinedRooms.iterator()
                    while (iterator3.hasNext()) {
                        val jid3 = iterator3.next()
                        try {
                            // Read again for each joined room; with no active conference, nothing
                            // from the joined list is added.
                            val conference = conferenceManager.activeConference
                            if (conference != null && (conference.chat.room == jid3)) {
                                // With useConfigForm set, the conference's own name is used as it
                                // is, with no room info query and no trimming.
                                if (conference.useConfigForm) {
                                    uniqueRooms.add(ConferenceInvite(conference.chat.room, conference.getName()))
                                } else {
                                    val roomInfo2 = multiUserChatManager.getRoomInfo(jid3)
                                    if (roomInfo2 != null && (roomInfo2.getDescription() != null) && !roomInfo2.getDescription().isEmpty()) {
                                        val name2 = roomInfo2.getName()
                                        uniqueRooms.add(
                                            ConferenceInvite(jid3, if (name2.endsWith(
                                                    ")",
                                                    false
                                                )
                                            ) name2.substringBefore("(") else name2)
                                        )
                                    }
                                }
                            }
                        } catch (e2: Exception) {
                            Timber.e("Failed to parse joined room info for: " + jid3)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("Failed to update rooms: " + e)
                    return ArrayList()
                }
            }
        }
        val uniqueRoomsList = ArrayList<ConferenceInvite>()
        val roomLabels = HashSet<String>()
        // uniqueRooms keeps insertion order, and this pass drops any later entry whose room string
        // was already seen, so hosted entries, added first, take precedence.
        for (room in uniqueRooms) {
            if (roomLabels.add(room.room.toString())) {
                uniqueRoomsList.add(room)
            }
        }
        return ArrayList(uniqueRoomsList)
    }
}

/**
 * A room that the conference list leaves out: one that is not on the conference host, such as a
 * group chat room.
 */
private fun JidUtils.isExcludedRoom(roomJid: CharSequence): Boolean =
    AppConfig.getConferenceHost() != JidUtils.getDomainPart(roomJid.toString())
