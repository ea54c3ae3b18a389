/*
 * Fetches a group's current state from the server, parses it with the shared Gson into a Group,
 * then applies the change named by action to the local database, the message history and the UI.
 * Each branch mixes persisting the group, deleting or reading member rows, adding info messages
 * built from localized strings, showing notifications and posting EventBus events. members maps
 * member JIDs to display names and is read by REMOVE_MEMBERS and ADD_MEMBERS, while contactsCsv is
 * read by CREATE and LEFT. The run stops silently on an unsuccessful response, a body read error
 * or a null parse result.
 */
package app.groupchat

import com.fenvotor.saltim.NotificationHelper
import com.fenvotor.saltim.SaltIMApplication.AppHelper
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2 as Group
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.db.Message2 as Message
import events.ChannelUpdatedEvent
import events.GroupCreatedEvent
import events.GroupLeftEvent
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet

class GroupUpdateTask(private val groupJid: String,
                      private val action: String?,
                      private val byJid: String?,
                      private val contactsCsv: String?,
                      private val members: HashMap<String, String>?) : Runnable {

    override fun run() {
        val response = ApiUtils.apiCreateOrUpdateSingleGroup(groupJid)

        if (response.isSuccessful) {

            val json: String
            try {
                json = response.body!!.string()
            } catch (ioException: IOException) {
                Timber.e(ioException)
                return
            }

            // Gson's fromJson yields null for an empty body, which is why the null check follows.
            val group = GroupChatNetworkUtils.GroupDbSync.gson.fromJson(json, Group::class.java)

            if (group == null) {
                return
            }

            // Action strings must match exactly. A null or any other value reaches the else branch
            // and throws IllegalStateException on the thread running this task.
            when (action) {
                "CREATE" -> {
                    GroupChatNetworkUtils.GroupDbSync.persistGroup(group)
                    // The joined notification is shown only when the parsed group's admin flag is
                    // false.
                    if (!group.admin) {
                        NotificationHelper.showJoinedGroupNotification(
                                AppHelper.getInstance().applicationContext,
                                group)
                    }

                    // When the current user created the group, the created message names them with
                    // the localized "you" string. Otherwise contactsCsv is used as received.
                    if (byJid == AppHelper.getXmppJid()) {
                        AppHelper.getInstance().messageRepository.addGroupCreatedMessage(
                                group,
                                AppHelper.getInstance().applicationContext.getString(R.string.you))
                    } else {
                        AppHelper.getInstance().messageRepository.addGroupCreatedMessage(group, contactsCsv)
                    }

                    EventBus.getDefault().post(GroupCreatedEvent())
                }
                "LEFT" -> {

                    GroupChatNetworkUtils.GroupDbSync.persistGroup(group)

                    val messageRepository = AppHelper.getInstance().messageRepository
                    // An empty or missing contactsCsv only logs a warning. The group is still
                    // persisted and the event is still posted.
                    if (contactsCsv.isNullOrEmpty()) {
                        Timber.w("Could not add membersLeft ICN as contactsCSV is null or empty")
                    } else {
                        val body = AppHelper.getInstance()
                                .applicationContext.getString(R.string.icn_members_left, contactsCsv)
                        messageRepository.addInfoMessage(group, body)
                    }

                    EventBus.getDefault().post(ChannelUpdatedEvent())
                }
                "REMOVE_MEMBERS" -> {
                    // Unlike the other populated branches, this one does not persist the fetched
                    // group. It deletes each removed member's local row and joins the display
                    // names with commas and no spaces, so members X and Y give "X,Y".
                    var changedMembersNames = StringBuilder()
                    var position = 0
                    for ((key) in members!!) {
                        val displayName = Contact.getSenderName(
                                AppHelper.getInstance().applicationContext, group, key)

                        // Delete the local record of this member in the group (excluding the current user)
                        val queryBuilder = DatabaseManager.getGroupMemberDao().queryBuilder()
                        val currentGroupJid = group.jid
                        val jidProperty = GroupMemberDao.Properties.Jid
                        // The three where calls are combined with AND, so a row matches only if it
                        // belongs to this group, has this key and is not the current user.
                        // Removing the current user therefore deletes nothing here and logs
                        // Success false.
                        queryBuilder.where(jidProperty.notEq(AppHelper.getXmppJid()))
                        queryBuilder.where(GroupMemberDao.Properties.Group_jid.eq(currentGroupJid))
                        queryBuilder.where(jidProperty.eq(key))
                        // unique() gives null when no row matches, so deleted records whether a
                        // local row existed.
                        val groupMember = queryBuilder.unique() as GroupMember?
                        val deleted: Boolean
                        if (groupMember != null) {
                            groupMember.delete()
                            deleted = true
                        } else {
                            deleted = false
                        }
                        Timber.v("Attempted delete of: " + key + ". Success?: " + deleted)

                        // Comparing the running position with the map size leaves the comma off
                        // after the last entry.
                        if (position == members.size - 1) {
                            changedMembersNames!!.append(displayName)
                        } else {
                            changedMembersNames!!.append(displayName)
                            changedMembersNames!!.append(",")
                        }
                        position++
                    }

                    // When the current user did the removing, the info message is built field by
                    // field rather than through addInfoMessage.
                    if (byJid == AppHelper.getXmppJid()) {
                        val messageRepository = AppHelper.getInstance().messageRepository
                        val body = AppHelper.getInstance()
                                .applicationContext.getString(R.string.icn_you_removed, changedMembersNames!!.toString())
                        val groupJid = group.jid
                        val message = Message()
                        message.created_time = Date()
                        // If isPlainJid returns false the jid is looked up as a contact, otherwise
                        // as a group. Only a record that was found has its fields copied onto the
                        // message.
                        val isGroup = RecipientResolver.isPlainJid(groupJid!!)
                        var contact: Contact? = null
                        val targetGroup: Group?
                        if (!isGroup) {
                            contact = messageRepository.contactRepository.getContact(groupJid)
                            targetGroup = null
                        } else {
                            targetGroup = messageRepository.groupRepository.getGroup(groupJid)
                        }
                        // The same new packet id serves as both packet_id and correlation_id.
                        val newPacketId = Message.getNewPacketId()
                        message.packet_id = newPacketId
                        if (contact != null) {
                            message.related_jid = contact.jid
                        }
                        message.outgoing = false
                        message.correlation_id = newPacketId
                        if (targetGroup != null) {
                            message.group_id = targetGroup.id
                            message.group_jid = targetGroup.jid
                        }
                        message.body = body
                        message.burn_delay = -1
                        message.delivered_time = Date()
                        message.sent_time = Date()
                        messageRepository.prepareMessage(message)
                        // group_event is set after prepareMessage returns, so the saved row has it
                        // true.
                        message.group_event = true
                        messageRepository.saveMessage(message)
                        EventBus.getDefault().post(GroupLeftEvent(targetGroup))
                    } else {
                        val messageRepository = AppHelper.getInstance().messageRepository
                        val contactsCsv = changedMembersNames!!.toString()
                        Timber.v("Adding members removed ICN for: $contactsCsv")
                        if (contactsCsv.isNullOrEmpty()) {
                            Timber.w("Could not add membersRemoved ICN as contactsCSV is null or empty")
                        } else {
                            // Singular or plural wording depends on whether the joined names
                            // contain a comma. "X" uses icn_member_removed, while "X,Y" uses
                            // icn_members_removed.
                            val hasMultipleContacts = contactsCsv.contains(",")
                            val resource = if (hasMultipleContacts) R.string.icn_members_removed else R.string.icn_member_removed
                            val body = AppHelper.getInstance().applicationContext.getString(resource, contactsCsv)
                            messageRepository.addInfoMessage(group, body)
                        }
                    }

                    EventBus.getDefault().post(GroupLeftEvent(group))
                }
                "ADD_MEMBERS" -> {
                    GroupChatNetworkUtils.GroupDbSync.persistGroup(group)

                    var changedMembersNames: StringBuilder
                    changedMembersNames = StringBuilder()

                    // A null members map stops the branch here, after the group has already been
                    // persisted.
                    if (members == null) {
                        Timber.e("No changed members to add to ADDED ICN. Cannot continue")
                        return
                    }

                    //Have a set, so dupe names are not added
                    val changedSet = HashSet<String>()
                    // The current user's JID is shown as the localized "you" string, and every
                    // other member by its map value. Because a HashSet collects them, the order of
                    // names in the message is not fixed.
                    for ((key, value) in members) {
                        if (key == AppHelper.getXmppJid()) {
                            changedSet.add(AppHelper.getInstance()
                                    .applicationContext.getString(R.string.you))
                        } else {
                            changedSet.add(value)
                        }
                    }
                    val membersList = ArrayList(changedSet)
                    val delim = ", "
                    // Each name is followed by a separator: " and " after the second-to-last name
                    // and ", " after all others. The trailing ", " is then cut off. For example,
                    // A, B, C builds "A, B and C, " and ends as "A, B and C", while A, B ends as
                    // "A and B".
                    if (membersList.size > 1) {
                        for (i in membersList.indices) {
                            changedMembersNames.append(membersList[i])
                            if (i == membersList.size - 2) {
                                changedMembersNames.append(" and ")
                            } else {
                                changedMembersNames.append(delim)
                            }
                        }
                        // Cutting delim.length characters drops the final ", ". trim then strips
                        // any remaining characters at or below space.
                        changedMembersNames = StringBuilder(changedMembersNames
                                .substring(0, changedMembersNames.length - delim.length).trim { it <= ' ' })
                    } else if (membersList.size > 0) {
                        changedMembersNames = StringBuilder(membersList[0])
                    }

                    // you_added is joined directly before the names, so any spacing has to come
                    // from the string resource.
                    if (byJid == AppHelper.getXmppJid()) {
                        val messageRepository = AppHelper.getInstance().messageRepository
                        val contactsCsv = changedMembersNames.toString()
                        if (contactsCsv.isNullOrEmpty()) {
                            Timber.w("Could not add added ICN as contactsCSV is null or empty")
                        } else {
                            messageRepository.addInfoMessage(
                                    group,
                                    AppHelper.getInstance().applicationContext.getString(R.string.you_added) + contactsCsv)
                        }
                    } else {
                        val messageRepository = AppHelper.getInstance().messageRepository
                        val contactsCsv = changedMembersNames.toString()
                        if (!contactsCsv.isNullOrEmpty()) {
                            // The joined message is formatted with the names and the group's
                            // trimmed name.
                            val body = AppHelper.getInstance().getString(
                                    R.string.icn_contacts_joined, contactsCsv, group.name.trim { it <= ' ' })
                            messageRepository.addInfoMessage(group, body)
                        } else {
                            Timber.w("Could not add membersJoined ICN as contactsCSV is null or empty")
                        }
                    }

                    // The joined-group notification fires only when the current user is among the
                    // added members, whoever added them.
                    if (members.containsKey(AppHelper.getXmppJid())) {
                        NotificationHelper.showJoinedGroupNotification(
                                AppHelper.getInstance().applicationContext,
                                group)
                    }
                }
                "DISBAND" -> {
                }
                "RENAME" -> EventBus.getDefault().post(GroupLeftEvent(group))
                else -> throw IllegalStateException("Invalid action: $action")
            }

        } else {
            // A failed response is closed to release it. Nothing is persisted or posted.
            response.close()
            Timber.d("Failed to get group info for id: $groupJid")
        }
    }

}
