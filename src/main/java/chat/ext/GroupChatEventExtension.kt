/*
 * Parses a group or channel chat-event element from the XMPP stream and applies its effect locally
 * while parsing. GroupChatEventParser copies the element's attributes into a
 * GroupChatEventExtension and walks the child tokens to set per-event flags and collect members.
 * It then acts on the first set flag in a fixed order: creating, renaming, disbanding, adding or
 * removing members, leaving, or resyncing, through GroupChatNetworkUtils, the DAOs and the message
 * repository. Side effects are announced on the EventBus. The flags live on the parser instance
 * and are reset at the start of each parse, so concurrent parses on one instance would share them.
 */
package chat.ext

import org.greenrobot.eventbus.EventBus
import com.fenvotor.saltim.broadcast.FetchChannelInfoRunnable as ChannelSyncTask
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.BroadcastMessageDao
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2 as Group
import events.AdminChangedEvent
import events.ChannelDestroyedEvent
import events.GroupLeftEvent
import app.groupchat.GroupChatNetworkUtils
import java.util.Date
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import prefs.PreferenceStore
import fenvotor.com.saltim.R
import timber.log.Timber
import app.chat.JidHolder

 class GroupChatEventExtension : ExtensionElement {


    /**
     * Filled by the parser from the element's attributes; a missing attribute arrives as an empty
     * string rather than null.
     */
    var eventType: String? = null
    var eventId: String? = null
    var byJid: String? = null
    var byName: String? = null

    override fun getElementName(): String {
        return "chat-event"
    }

    override fun getNamespace(): String {
        return "urn:xmpp:saltim:chat-event"
    }

    override fun toXML(): CharSequence? {
        return null
    }

    override fun toString(): String {
        return "GroupChatEventExtension{" +
                "type='" + eventType + '\''.toString() +
                ", id='" + eventId + '\''.toString() +
                ", byJid='" + byJid + '\''.toString() +
                ", byName='" + byName + '\''.toString() +
                '}'.toString()
    }


     /**
      * Stateful provider: the flags and the members map below record what the current chat-event
      * contains and drive the dispatch after the token loop.
      */
     class GroupChatEventParser  : ExtensionElementProvider<GroupChatEventExtension?>() {

        var created = false
        var addedMember = false
        var removedMember = false
        var renamed = false
        var disbanded = false
        var left = false
        var updatedLevels = false
        var updated = false
        var newName: String? = null
        /**
         * Maps member jid to member name for added-member and removed-member children; a jid seen
         * twice keeps the first name.
         */
        var members = HashMap<String, String>()

        /**
         * Expects the parser to be positioned on the chat-event start tag. The id attribute serves
         * as the group jid for the lookup and for every network call.
         */
        override fun parse(_parser: XmlPullParser, initialDepth: Int): GroupChatEventExtension {
            var parser = _parser
            var eventType = parser.getAttributeValue(null, "type") ?: ""
            var eventId = parser.getAttributeValue(null, "id") ?: ""
            var byJid = parser.getAttributeValue(null, "by-jid") ?: ""
            var byName = parser.getAttributeValue(null, "by-name") ?: ""
            val db = GroupChatNetworkUtils()
            val messageRepo = SaltIMApplication.AppHelper.getInstance().messageRepository
            val groupRepo = SaltIMApplication.AppHelper.getInstance().groupRepository
            val identityHandle = PreferenceStore.getString("identity_handle", "")

            // Reset the state left over from the previous parse
            created = false
            addedMember = false
            removedMember = false
            renamed = false
            disbanded = false
            left = false
            members = HashMap()
            updatedLevels = false
            updated = false


            val gcee = GroupChatEventExtension()
            gcee.eventType = eventType
            gcee.eventId = eventId
            gcee.byJid = byJid
            gcee.byName = byName

            try {
                val groupJid: String = eventId
                val group: Group? = groupRepo.findGroupByJid(groupJid)
                // Starts from the current token, the chat-event start tag itself, whose name
                // matches none of the branches below.
                var tokenType = parser.eventType


                // Ends at the chat-event end tag, or at end of document if that tag never comes.
                // nextToken also returns text and other tokens. Their name is null and is read as
                // empty, so they match nothing.
                loop@ while (tokenType != XmlPullParser.END_DOCUMENT) {
                    if (tokenType == XmlPullParser.END_TAG) {
                        if (parser.name != null && parser.name.equals(
                                "chat-event",
                                ignoreCase = true
                            )
                        ) {
                            break
                        }
                    }

                    val name = parser.name ?: ""

                    // Flag-only children such as created, disbanded, left, updated-levels and
                    // updated match on any token type. Their end tags therefore set the same flag
                    // again with no other effect. Children that carry attributes are read only on
                    // START_TAG.
                    if (name.equals("created", ignoreCase = true)) {
                        created = true
                    }


                    if (tokenType == XmlPullParser.START_TAG && name.equals("added-member", ignoreCase = true)) {
                        addedMember = true
                        val memberName = parser.getAttributeValue(null, "name")
                        val memberJid = parser.getAttributeValue(null, "jid")

                        if (!members.containsKey(memberJid)) {
                            members[memberJid] = memberName
                        }

                    }
                    if (tokenType == XmlPullParser.START_TAG && name.equals("removed-member", ignoreCase = true)) {
                        removedMember = true
                        val memberName = parser.getAttributeValue(null, "name")
                        val memberJid = parser.getAttributeValue(null, "jid")

                        if (!members.containsKey(memberJid)) {
                            members[memberJid] = memberName
                        }

                    }
                    // newName keeps the name attribute, which may be null; in that case the rename
                    // branch below does nothing.
                    if (tokenType == XmlPullParser.START_TAG && name.equals("renamed", ignoreCase = true)) {
                        renamed = true
                        val groupName = parser.getAttributeValue(null, "name")
                        newName = groupName

                    }
                    if (name.equals("disbanded", ignoreCase = true)) {
                        disbanded = true


                    }
                    if (name.equals("left", ignoreCase = true)) {
                        left = true

                    }
                    // Applied immediately inside the loop rather than through the dispatch below,
                    // so the role is saved and AdminChangedEvent is posted even when other flags
                    // are set. parseBoolean gives true only for the text true in any case; a
                    // missing attribute gives false.
                    if (tokenType == XmlPullParser.START_TAG && name.equals("changed-role", ignoreCase = true)) {
                        val broadcastEl = parser.getAttributeValue(null, "broadcaster")
                        var isBroadcaster = java.lang.Boolean.parseBoolean(broadcastEl)

                        if (group != null) {
                            group.admin = isBroadcaster
                            group.update()
                            EventBus.getDefault().post(AdminChangedEvent(group))
                        }
                    }
                    if (name.equals("updated-levels", ignoreCase = true)) {
                        updatedLevels = true

                    }
                    if (name.equals("updated", ignoreCase = true)) {
                        updated = true
                    }
                    if (name.equals("updated-picture", ignoreCase = true)) {
                        updated = true
                    }

                    tokenType = parser.nextToken()
                }





                // Only the first set flag in this chain is acted on. For example, an event with
                // both added-member and removed-member children runs only ADD_MEMBERS, and the
                // members map passed along holds the jids from both.
                if (created) {
                    if (eventType == "channel") {
                        // run() executes ChannelSyncTask on the current thread, so the sync
                        // finishes before parse continues.
                        var syncThread: Thread = Thread(
                            ChannelSyncTask(
                                groupJid
                            )
                        )
                        syncThread.run()
                    } else {
                        db.createOrUpdateGroupAsync(groupJid, "CREATE", byJid, byName, null)
                    }
                } else if (renamed) {
                    if (newName != null && group != null) {
                        group.name = newName
                        group.updated_at = Date()
                        DatabaseManager.getGroupDao().update(group)

                        // Broadcast groups get no rename notice. Comparing byJid with the app's
                        // own XMPP jid chooses between the self-rename text and a notice naming
                        // byName.
                        if (!group.broadcast) {
                            if (byJid.equals(SaltIMApplication.AppHelper.getXmppJid())) {
                                val msg = SaltIMApplication.AppHelper.getInstance().getString(
                                    R.string.icn_you_renamed,
                                    group.name
                                )
                                messageRepo.addGroupNotice(group, msg)


                            } else {
                                messageRepo.addRenamedNotice(
                                    group,
                                    byName
                                )
                            }
                        }

                        EventBus.getDefault()
                            .post(GroupLeftEvent())
                    }
                } else if (disbanded) {

                    // The disbanded guard makes a repeated disband event skip the update, the
                    // events and the notice. The broadcast cleanup below still runs each time.
                    if (group != null && !group.disbanded) {
                        group.disbanded = true
                        group.joined = false
                        group.updated_at = Date()
                        DatabaseManager.getGroupDao().update(group)
                        EventBus.getDefault().post(ChannelDestroyedEvent(group))
                        EventBus.getDefault().post(GroupLeftEvent())
                        messageRepo.addDisbandedNotice(group)
                    }


                    // Deletes all stored broadcast messages for this group jid in one transaction,
                    // then removes the group from the message repository.
                    if (group != null && group.broadcast) {
                        val qb = DatabaseManager.getBroadcastMessageDao()
                            .queryBuilder()
                        qb.where(
                            BroadcastMessageDao.Properties.GroupJid.eq(
                                group.jid
                            )
                        )

                        val msgList = qb.list()
                        DatabaseManager.getBroadcastMessageDao()
                            .deleteInTx(msgList)

                        SaltIMApplication.AppHelper.getInstance().messageRepository.deleteGroup(
                            group.jid
                        )
                    }

                } else if (addedMember) {
                    db.createOrUpdateGroupAsync(groupJid, "ADD_MEMBERS", byJid, byName, members)
                } else if (removedMember) {
                    // The members map is keyed by jid, so own removal is detected when either the
                    // full jid or the stored identity handle appears among the removed keys.
                    val removedOwnJid = members.containsKey(JidHolder.getFullJid())
                    val removedOwnHandle = members.containsKey(identityHandle)

                    if (removedOwnJid || removedOwnHandle) {
                        // Own removal: mark the group as removed locally

                        if (group != null) {
                            group.joined = false
                            group.removed = true
                            DatabaseManager.getGroupDao().update(group)

                            // For a broadcast group, own removal also deletes its stored broadcast
                            // messages and the group row itself, then posts ChannelDestroyedEvent.
                            // A non-broadcast group row stays, marked removed and not joined.
                            if (group.broadcast) {
                                val qb = DatabaseManager.getBroadcastMessageDao()
                                    .queryBuilder()
                                qb.where(
                                    BroadcastMessageDao.Properties.GroupJid.eq(
                                        group.jid
                                    )
                                )

                                val msgList = qb.list()

                                DatabaseManager.getBroadcastMessageDao()
                                    .deleteInTx(msgList)
                                DatabaseManager.getGroupDao().deleteInTx(group)
                                EventBus.getDefault()
                                    .post(ChannelDestroyedEvent(group))
                            }
                        }

                    } else {
                        db.createOrUpdateGroupAsync(groupJid, "REMOVE_MEMBERS", byJid, byName, members)
                    }
                } else if (left) {
                    // Needs the local group, so a left event for a group not found by the id
                    // attribute does nothing.
                    if (group != null) {
                        db.createOrUpdateGroupAsync(group.jid, "LEFT", byJid, byName, null)
                    }

                } else if (updatedLevels) {
                    // Thread.run() performs the GroupSyncTask execute call on the current thread,
                    // not on the new thread.
                    val syncGroupThread = Thread {
                        GroupChatNetworkUtils.GroupSyncTask().execute()
                    }
                    syncGroupThread.run()
                } else if (updated) {

                    // updated-picture sets the same flag as updated, so both kinds of child reach
                    // this branch. It is skipped when the group is not stored locally.
                    if (group != null) {
                        GroupChatNetworkUtils.changeMembersAsync(group.jid)
                        messageRepo.addGroupUpdatedNotice(group, byJid, byName)
                    }
                }


                // This check is independent of the chain above: any channel event that is not a
                // disband also syncs broadcasts. It ignores case, while the created branch does
                // not. As a result, a created event of type channel runs ChannelSyncTask twice,
                // once there and once here.
                if (eventType.equals("channel", ignoreCase = true) && !disbanded) {
                    Timber.v("Received a channel update. Sync'ing broadcasts")
                    val syncThread = Thread(ChannelSyncTask(groupJid))
                    syncThread.run()


                }


                Timber.v("Received: %s".format(gcee))

            } catch (ex: Exception) {
                // The caller still receives the extension with its attributes. Database changes
                // and events made before the failure are not undone.
                Timber.e(String.format("Error parsing group chat event ext: %s", ex.toString()))
                return gcee
            }

            return gcee
        }

    }




}
