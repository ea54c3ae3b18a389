/*
 * Keeps the local group tables in step with the group server and runs group actions (admin
 * changes, disband, leave, broadcast sends) off the calling thread. Most async helpers start a
 * fresh HandlerThread, post one task to its looper and call quitSafely, so each call gets its own
 * short-lived thread. Group lists arrive either through GroupSyncTask, which fetches the list and
 * hands it to GroupDbSync.syncGroupList, or one group at a time through persistGroupFromServer.
 * Both compare normalized JSON of the stored and incoming group and call persistGroup only on a
 * difference or an unknown jid. persistGroup rewrites the group row and all of its member rows,
 * then posts GroupLeftEvent.
 */
package app.groupchat

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.AsyncTask
import android.preference.PreferenceManager
import app.annotations.PublicApi
import events.ChannelDestroyedEvent
import events.GroupLeftEvent
import app.chat.JidHolder
import com.google.gson.GsonBuilder
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.ApiUtils
import com.fenvotor.saltim.attachments.AttachmentEx
import com.fenvotor.saltim.attachments.AttachmentUtils
import com.fenvotor.saltim.broadcast.ChannelKeyManager
import com.fenvotor.saltim.conversation.ui.activity.GroupConversationActivity
import com.fenvotor.saltim.db.BroadcastMessage
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupDao
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.GroupMemberDao
import com.fenvotor.saltim.olm.JsonUtil
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.util.Date

class GroupChatNetworkUtils {
    @Synchronized
    fun createOrUpdateGroupAsync(groupJid: String,
                                 actionType: String?,
                                 actionBy: String?,
                                 members: String?,
                             headlessGroupMap: HashMap<String, String>?) {
            val groupUpdateThread = HandlerThread("create-or_update-single-group")
            groupUpdateThread.start()
            val handler = Handler(groupUpdateThread.looper)
            val groupUpdateTask = GroupUpdateTask(groupJid, actionType, actionBy, members,headlessGroupMap   )
            handler.post {
                try {
                    groupUpdateTask.run()
                } finally {
                    // quitSafely in finally ends the looper once this one task returns or throws,
                    // so the thread does not outlive the update.
                    groupUpdateThread.quitSafely()
                }
            }
    }

    /**
     * Builds {"members":[{"jid":..., "admin":1 or 0}, ...]} with the same flag for every jid. For
     * example, admins ["a","b"] with isAdded false gives two entries with admin 0. The admins list
     * is also handed to the task so that a failure event can name them.
     */
    fun addAdminsAsync(groupJid: String?, admins: ArrayList<String>, isAdded: Boolean) {
        val jsonObject = JSONObject()
        try {
            val membersJson = JSONArray()
            for (admin in admins) {
                val adminObj = JSONObject()
                adminObj.put("jid", admin)
                adminObj.put("admin", if (isAdded) 1 else 0)
                membersJson.put(adminObj)
            }
            jsonObject.put("members", membersJson)
        } catch (e: JSONException) {
            Timber.e(e)
            // On a JSON error no thread is started and no request is sent.
            return
        }
        val thread = HandlerThread("add-admins")
        thread.start()
        val handler = Handler(thread.getLooper())
        val addAdminsTask = AddAdminsTask(groupJid, jsonObject, this, admins)
        handler.post {
            try {
                addAdminsTask.run()
            } finally {
                thread.quitSafely()
            }
        }
    }

    /**
     * Holds the group sync logic; its methods share the gson parser and latestJid declared at the
     * end.
     */
    object GroupDbSync {
        @PublicApi
        val instance: GroupChatNetworkUtils
            get() {
                if (sharedInstance == null) {
                    sharedInstance = GroupChatNetworkUtils()
                }
                return sharedInstance!!
            }

        /**
         * Persist [Group2] checking it is not same as what is in the database.
         */
        fun persistGroupFromServer(group: Group2, etag: String?) {
            // Both sides go through normalizeDbGroup, so only the fields it writes (id, admin,
            // name, image, members) decide whether to persist.
            var hasChanges = true
            // A null here means the group is not stored yet, so it is persisted without any
            // comparison.
            val inMemGroup: Group2? =
                SaltIMApplication.getInstance().groupRepository.findGroupByJid(group.jid)

            if (inMemGroup != null) {
                if (JsonUtil.areEqual(normalizeDbGroup(inMemGroup), normalizeDbGroup(group))) {
                    Timber.v("JSON-Objects are equal, nothing to persist")
                    hasChanges = false
                } else {
                    Timber.v("JSON-Objects are not equal, persisting changes for group: %s", group.name)
                }
            } else {
                Timber.v("JSON-Objects persistGroupFromServer")
            }

            if (hasChanges) {
                persistGroup(group)
            }

            // Stored even when hasChanges is false, so the saved tag follows the latest server
            // reply rather than the latest write.
            if (etag != null) {
                PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                    .edit()
                    .putString("groups_etag", etag)
                    .apply()
            }
        }

        /**
         * Returns null when a put throws JSONException. The `!!` on dbGroup throws for a null
         * argument. Members come from dbGroup.members, so a Group2 parsed from the server is
         * compared using its own member list.
         * org.json drops a key whose value is null, so a null image and a missing image compare
         * equal.
         */
        fun normalizeDbGroup(dbGroup: Group2?): JSONObject?{
            var jsonGroup: JSONObject? = null
            try {
                val jsonMembers = JSONArray()
                val groupMemberList =
                    dbGroup!!.members
                for (groupMember in groupMemberList) {
                    val jsonMember = JSONObject()
                    jsonMember.put("jid", groupMember.jid)
                    jsonMember.put("name", groupMember.nickname)
                    jsonMember.put("admin", groupMember.admin)
                    jsonMember.put("image", groupMember.image)
                    jsonMembers.put(jsonMember)
                }
                jsonGroup = JSONObject()
                jsonGroup.put("id", dbGroup.jid)
                jsonGroup.put("admin", dbGroup.admin)
                jsonGroup.put("name", dbGroup.name)
                jsonGroup.put("image", dbGroup.image)
                jsonGroup.put("members", jsonMembers)
            } catch (e: JSONException) {
                Timber.e("Failed to normalizeDbGroup: $e")
            }
            return jsonGroup
        }


        /**
         * Synchronizes the groups from the server with the local database.
         *
         * @param groupsResponseText Server response text
         * @param eTag           ETag from the server, if any, to be persisted
         */
        fun syncGroupList(groupsResponseText: String?, eTag: String?) {
            // A null body returns before any database read, and no etag is stored.
            if (groupsResponseText == null) {
                Timber.w("Response string from list groups was null. Cannot continue with group sync")
                return
            }

            // Load from database
            val dbGroupList = DatabaseManager.getGroupDao().loadAll()
            // Keys are group jids; values are the normalized JSON used for comparison, or null
            // where normalizeDbGroup failed.
            val dbGroupMap = HashMap<String, JSONObject?>()
            for (oldDbGroup in dbGroupList) {
                dbGroupMap[oldDbGroup.jid] = normalizeDbGroup(oldDbGroup)
            }

            // Persist server groups
            val serverGroups = gson.fromJson(groupsResponseText, Array<Group2>::class.java)
            val serverGroupMap = HashMap<String, JSONObject?>()
            for (serverGroup in serverGroups) {
                serverGroupMap[serverGroup.jid] = normalizeDbGroup(serverGroup)
            }
            // Each server group has one of three outcomes: stored and different leads to
            // persistGroup; stored and equal does nothing; not stored leads to persistGroup. For
            // example, with DB {A, B} and server {A changed, C}, A and C are persisted and B is
            // handled by the loop below.
            for (serverGroup in serverGroups) {
                if (serverGroupMap.containsKey(serverGroup.jid) && dbGroupMap.containsKey(serverGroup.jid)) {
                    if (!JsonUtil.areEqual(
                            dbGroupMap[serverGroup.jid],
                            serverGroupMap[serverGroup.jid]
                        )
                    ) {
                        Timber.v("JSON-Objects are not equal, persisting changes for group: " + serverGroup.name)
                        persistGroup(serverGroup)
                    } else {
                        Timber.v("JSON-Objects are equal, nothing to persist")
                    }
                } else {
                    if (!dbGroupMap.containsKey(serverGroup.jid)) {
                        persistGroup(serverGroup)
                    }
                }
            }

            // Mark client groups not on server as disbanded and delete their messages
            for (dbGroup in dbGroupList) {
                if (dbGroup.joined && !dbGroup.disbanded && !dbGroup.broadcast && !dbGroup.removed && !serverGroupMap.containsKey(
                        dbGroup.jid
                    )
                ) {
                    dbGroup.joined = false
                    dbGroup.disbanded = true
                    DatabaseManager.getGroupDao().update(dbGroup)
                    SaltIMApplication.getInstance().messageRepository.deleteMessagesForGroup(dbGroup)
                }
            }
            // Saved after the whole sync, and skipped when the server sent no ETag.
            eTag?.let {
                PreferenceManager
                    .getDefaultSharedPreferences(SaltIMApplication.getInstance().applicationContext)
                    .edit()
                    .putString("groups_etag", eTag)
                    .apply()
            }

        }

        /**
         * Persist or update group and members retrieved from the server.
         * @param group to be persisted or updated to local database
         */
        @Synchronized
        fun persistGroup(group: Group2) {
            // isNewGroup decides at the end whether the conversation screen is opened.
            var isNewGroup = true
            Timber.v("GCSYNC:Persisting group: %s", group.name)
            // Any group received from the server is treated as active, so these flags are reset
            // even if the stored row was disbanded or removed.
            group.disbanded = false
            group.joined = true
            group.removed = false
            group.updated_at = Date()

            //Search for current group in database
            val groupQueryBuilder = DatabaseManager.getGroupDao().queryBuilder()
            // The jid is the lookup key; a null result from unique() means no row exists for it
            // yet.
            groupQueryBuilder.where(GroupDao.Properties.Jid.eq(group.jid))
            val currentGroup = groupQueryBuilder.unique()

            if (currentGroup != null) {
                isNewGroup = false
                group.setId(currentGroup.id)
                // muted is the one local setting copied from the stored row (with its id, so the
                // row is replaced rather than doubled); every other field
                // comes from the incoming group.
                group.muted = currentGroup.muted
            }
            // When the incoming group marks the current user as admin, the creator becomes this
            // device's own display name and jid.
            if (group.admin) {
                group.creatorAlias = JidHolder.getDisplayName()
                group.creatorJid = SaltIMApplication.AppHelper.getXmppJid()
                Timber.d(
                    "Set you as admin with name: " + JidHolder.instance.jidUser + " and jid: " + SaltIMApplication.AppHelper.getXmppJid())
            } else {
                // The loop has no break, so the last admin in member order wins. For example,
                // members [x(admin), y(admin), z] give creatorJid y. If no member is admin, the
                // creator fields keep whatever the incoming group carried.
                for (aMember in group.members) {
                    if (aMember.admin) {
                        // Falls back to the jid when the nickname is null or empty.
                        val name = if (aMember.nickname != null && aMember.nickname.length > 0) aMember.nickname else aMember.jid
                        group.creatorAlias = name
                        group.creatorJid = aMember.jid
                    }
                }
            }

            // insertOrReplace returns the row id, which is set back on the group and used as
            // group_id for the member rows below.
            val groupId = DatabaseManager.getGroupDao().insertOrReplace(group)
            group.setId(groupId)

            // Fetch or make group members
            val groupMembersQueryBuilder = DatabaseManager.getGroupMemberDao().queryBuilder()
            groupMembersQueryBuilder.where(GroupMemberDao.Properties.Group_jid.eq(group.jid))
            val oldGroupMembers = groupMembersQueryBuilder.list()

            // Delete all current group member rows
            if (oldGroupMembers != null && !oldGroupMembers.isEmpty()) {
                DatabaseManager.getGroupMemberDao().deleteInTx(oldGroupMembers)
            }
            // Insert all and update `hasLeft`
            val upGroupMembers = ArrayList<GroupMember>()
            val jids = HashSet<String>()
            // The jids set skips repeated entries and keeps the first occurrence of each jid.
            // hasLeft is set to false for every row because only the server's current members are
            // written.
            for (member in group.members) {
                if (!jids.contains(member.jid)) {
                    val groupMember = GroupMember()
                    groupMember.group = group
                    groupMember.group_id = groupId
                    groupMember.hasLeft = false
                    groupMember.admin = member.admin
                    groupMember.jid = member.jid
                    groupMember.nickname = member.nickname
                    groupMember.group_jid = group.jid
                    groupMember.image = member.image
                    upGroupMembers.add(groupMember)
                    jids.add(groupMember.jid)
                }
            }
            DatabaseManager.getGroupMemberDao().insertOrReplaceInTx(upGroupMembers)
            group.resetMembers() // Force reload with next get()

            // Posted for every persisted group, whether new or updated.
            EventBus.getDefault().post(GroupLeftEvent())

            Timber.v(
                "isNewGroup: " + isNewGroup + " group JID: " + group.jid + " latestJid: " + latestJid)
            // Opens the conversation once for a newly created group whose jid matches latestJid.
            // Clearing latestJid afterwards stops later syncs of the same group from reopening it.
            if (isNewGroup && group.jid == latestJid) {
                val context = SaltIMApplication.getInstance().applicationContext
                val intent = GroupConversationActivity.newIntent(
                    context,
                    group.jid
                )
                // The activity is started from the application context, outside any activity,
                // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                latestJid = null
            }
        }

        /**
         * persistGroup compares incoming jids against this value and sets it back to null after
         * opening the conversation.
         */
        var latestJid: String? = null
        val gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
    }

    /**
     * Fetches the full group list on an AsyncTask background thread and passes it to
     * syncGroupList; the raw body is also kept in responseString.
     */
    class GroupSyncTask : AsyncTask<Void?, Void?, Void?>() {
        var responseString: String? = null

        override fun doInBackground(vararg params: Void?): Void? {
            Thread.currentThread().name = "Salt-AT-GCSyncGroups"
            try {
                val response = ApiUtils.apiGroups()
                // isSuccessful covers only 2xx codes, so a 304 Not Modified reply falls through to
                // the else-if branch below.
                if (response.isSuccessful) {
                    responseString = response.body!!.string()

                    val etag = response.headers["ETag"]
                    // A missing ETag is only logged; the sync still runs, and syncGroupList then
                    // leaves the stored etag as it was.
                    if (etag == null) {
                        Timber.d("No eTag found on roster server response. Continuing with roster update")
                    }

                    GroupDbSync.syncGroupList(responseString, etag)
                } else if (response.code == 304) {
                    Timber.d("No groups changes")
                    response.close()
                    return null
                } else {
                    Timber.d("Failed to get groups list. Response code: " + response.code)
                    response.close()
                    return null
                }
            } catch (e: JSONException) {
                Timber.e("Failed to list groups: $e")
            } catch (e: IOException) {
                Timber.e("Failed to list groups: $e")
            }


            // Log the number of groups in the database that are not disbanded.
            val wasconditions = DatabaseManager.getGroupDao().queryBuilder().where(GroupDao.Properties.Disbanded.eq(false))
            Timber.d("GROUPS:"+wasconditions.count())
            return null
        }
    }

    companion object {
        /**
         * Backing field for GroupDbSync.instance.
         */
        private var sharedInstance: GroupChatNetworkUtils? = null

        /**
         * Disbands an existing group, asynchronously.
         *
         * @param groupJid Group identifier
         */
        @JvmStatic
        fun disbandGroupAsync(groupJid: String) {
            Timber.i("Requesting group disband: $groupJid")
            val disbandGroupThread = HandlerThread("disband")
            disbandGroupThread.start()
            val handler = Handler(disbandGroupThread.looper)
            // The request, the database update and the event all run on the disband thread.
            // quitSafely in finally ends that thread whether the call succeeds, fails or throws.
            handler.post{
                try {
                    val response = ApiUtils.apiDisbandGroup("", groupJid)
                    if (response.isSuccessful) {
                        Timber.d("Successfully disbanded group: $groupJid")
                        response.close()
                        // Local state changes only after the server accepted the disband. A group
                        // that is not stored locally gets no update and no event.
                        val dbGroup = SaltIMApplication.getInstance().groupRepository.findGroupByJid(groupJid)
                        if (dbGroup != null) {
                            dbGroup.disbanded = true
                            dbGroup.joined = false
                            dbGroup.updated_at = Date()
                            DatabaseManager.getGroupDao().update(dbGroup)
                            // Post an event
                            EventBus.getDefault().post(ChannelDestroyedEvent(dbGroup))
                        }
                    } else {
                        // On failure the body is read for the log, and the local group is left
                        // unchanged.
                        Timber.d("Failed to disband group: $groupJid message: ${response.body!!.string()}")
                    }
                } catch (e :IOException){
                    Timber.d("Failed to disband group with jid $groupJid message: $e")
                } finally {
                    disbandGroupThread.quitSafely()
                }
            }
        }

        /**
         * Disbands an existing group, synchronously.
         *
         * @param groupJid Group identifier
         */
        fun disbandGroupSync(groupJid: String) {
            Timber.i("Requesting group disband (sync): $groupJid")
            try {
                // Follows the same steps as disbandGroupAsync but on the caller's thread, which
                // waits for the server reply. An IOException is logged, not rethrown.
                val response = ApiUtils.apiDisbandGroup("", groupJid)
                if (response.isSuccessful) {
                    Timber.d("Successfully disbanded group: $groupJid")
                    response.close()

                    val group = SaltIMApplication.getInstance().groupRepository.findGroupByJid(groupJid)
                    if (group != null) {
                        group.disbanded = true
                        group.joined = false
                        group.updated_at = Date()
                        DatabaseManager.getGroupDao().update(group)
                        EventBus.getDefault().post(ChannelDestroyedEvent(group))
                    }
                } else {
                    Timber.d("Failed to disband group: $groupJid message: ${response.body!!.string()}")
                }
            } catch (e: IOException){
                Timber.d("Failed to disband group with jid $groupJid message: $e")
            }
        }

        public fun changeMembersAsync(groupJid: String?) {
            val handlerThread = HandlerThread("change-members")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            // The posted runnable looks up the group and its members on the worker thread.
            handler.post(java.lang.Runnable {
                // get group
                val group = SaltIMApplication.getInstance().groupRepository.findGroupByJid(groupJid)
                if (group != null) {
                    // get members
                    val groupMembers = SaltIMApplication.getInstance().groupMemberRepository.getGroupMembers(groupJid)
                }
            })
            // quitSafely is called right after posting. The looper still delivers the
            // already-queued runnable before it stops.
            handlerThread.quitSafely()
        }

        /**
         * Leaves an existing group, asynchronously.
         *
         * @param groupJid      Group identifier
         */
        @JvmStatic
        public fun leaveGroupAsync(groupJid: String) {
            Timber.i("Requesting group leave: $groupJid")
            val leaveGroupThread = HandlerThread("leave-group")
            leaveGroupThread.start()
            val handler = Handler(leaveGroupThread.looper)
            // leaveGroupSync runs on this thread, and an IOException from it is logged here.
            handler.post {
                try {
                    leaveGroupSync(groupJid)
                } catch (e: IOException) {
                    Timber.d("Failed to leave group with jid $groupJid message: $e")
                } finally {
                    leaveGroupThread.quitSafely()
                }
            }
        }

        /**
         * Leaves an existing group, synchronously.
         *
         * @param groupJid Group identifier
         */
        fun leaveGroupSync(groupJid: String) {
            // No exception is caught here, so anything thrown by the call reaches the caller;
            // under leaveGroupAsync that is the handler task, which catches IOException.
            Timber.i("Requesting group leave (sync): $groupJid")
            val response = ApiUtils.apiLeaveGroup("", groupJid)
            if (response.isSuccessful) {
                Timber.d("Successfully left group: $groupJid")
                val group = SaltIMApplication.getInstance().groupRepository.findGroupByJid(groupJid)
                // On success the group row is kept but marked not joined and its messages are
                // cleared. A group not found locally gets no update and no GroupLeftEvent.
                if (group != null) {
                    group.joined = false
                    DatabaseManager.getGroupDao().update(group)

                    SaltIMApplication.getInstance().messageRepository.clearMessagesForGroup(group)

                    EventBus.getDefault().post(GroupLeftEvent())
                }
            } else {
                Timber.d("Failed to leave group: $groupJid")
            }
            // Placed after the if/else so the response is closed on both the success and the
            // failure path.
            response.close()
        }

        /**
         * Send a Broadcast Message to group members.
         *
         * @param broadcastMessage to send
         */
        fun sendBroadcast(broadcastMessage: BroadcastMessage, iMsgSentActive: Boolean, createAsUnsent: Boolean) {
            // The attachment row is loaded only when the message has one. attachmentEx mirrors it
            // with the group jid and a base64 thumbnail so that it can be sent as JSON.
            val attachment = if (broadcastMessage.hasAttachment())
                DatabaseManager.getAttachmentDao().load(broadcastMessage.attachment_id)
            else null

            val attachmentEx = if (attachment != null) AttachmentEx(
                broadcastMessage.groupJid,
                attachment.key,
                attachment.url,
                attachment.mime,
                attachment.size.toLong(),
                AttachmentUtils.bytesToBase64(attachment.thumbnail_data),
                attachment.display_name
            ) else null

            try {
                val params = JSONObject()

                //add alert part
                var body = SaltIMApplication.getInstance().broadcastSeverityFormatter.createIdentifiable(broadcastMessage).toXml()

                //add a payload encrypted for recipients
                if (attachmentEx != null) {
                    // The attachment JSON is UTF-8 encoded, encrypted for the group through
                    // ChannelKeyManager, and appended after the alert XML inside an attachment-ex
                    // element. A message without an attachment sends the alert alone.
                    val json = attachmentEx.jsonString
                    val plainText = json.toByteArray(charset("UTF-8"))
                    val encryptedMessage = ChannelKeyManager.encryptForGroup(broadcastMessage.groupJid, plainText)
                    body += "<attachment-ex xmlns=\"urn:xmpp:saltspace\">" +
                            "<EncryptedData><CipherData><CipherValue>" + encryptedMessage +
                            "</CipherValue></CipherData></EncryptedData>" +
                            "</attachment-ex>"
                }

                // params carries only "alert"; the message itself and both send flags go to
                // SendBroadcastTask.
                params.put("alert", body)
                val sendBCastThread = HandlerThread("send-broadcast")
                sendBCastThread.start()
                val handler = Handler(sendBCastThread.looper)
                val sendBroadcastTask = SendBroadcastTask(broadcastMessage, params, iMsgSentActive, createAsUnsent)
                handler.post {
                    try {
                        sendBroadcastTask.run()
                    } finally {
                        sendBCastThread.quitSafely()
                    }
                }
            } catch (e: JSONException) {
                // After a JSON error here no thread is started and nothing is sent.
                Timber.e("Failed to create JSONObject to send broadcast: " + e.message)
            }

        }

        /**
         * Send a burn Broadcast Message to group members.
         *
         * @param broadcastMessage to send
         */
        fun sendBurnBroadcast(broadcastMessage: BroadcastMessage) {
            try {
                val params = JSONObject()

                //add alert part
                val body = SaltIMApplication.getInstance().broadcastSeverityFormatter.createIdentifiable(broadcastMessage).toXml()
                params.put("alert", body)
                // Unlike sendBroadcast, the burn request also carries the message's correlation id
                // under "id".
                params.put("id", broadcastMessage.getCorrelationId())
                val sendBCastThread = HandlerThread("send-broadcast-burn")
                sendBCastThread.start()
                val handler = Handler(sendBCastThread.looper)
                // The burn goes to the channel's server, which passes it on to the members.
                handler.post {
                    try {
                        // The reply is closed unread. Any status that arrives without an
                        // IOException is logged as sent.
                        ApiUtils.apiSendBroadcastBurn(broadcastMessage.groupJid, params.toString()).close()
                        Timber.d("Sent burn broadcast")
                    } catch (e: IOException) {
                        Timber.e("Failed to send burn broadcast: $e")
                    } finally {
                        sendBCastThread.quitSafely()
                    }
                }
            } catch (e: JSONException) {
                Timber.e("Failed to create JSONObject to send broadcast: " + e.message)
            }

        }

    }
}
