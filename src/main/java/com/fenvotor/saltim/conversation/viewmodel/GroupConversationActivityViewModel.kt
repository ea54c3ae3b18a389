/*
 * Backs the group conversation screen. It keeps the snapshot list of GroupMember entries that the
 * Compose body gets as its messages, and answers small queries on preferences and the message
 * database.
 */
package com.fenvotor.saltim.conversation.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import app.device.PreferenceService
import app.calls.ContactRepository
import app.calls.GroupMemberRepository
import app.files.ChannelStore
import app.files.FileService
import app.velvator.OutgoingVelvatorHandler
import app.messages.MessageRepository
import app.ui.datetime.ConversationSettings
import app.chat.XmppConnectionService
import timber.log.Timber

class GroupConversationActivityViewModel(
    val fileService: FileService,
    val systemService: ConversationSettings,
    xmppConnectionService: XmppConnectionService,
    val preferenceService: PreferenceService,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val messageStore: MessageRepository?,
    val clipboardService: ChannelStore,
    val contactStore: ContactRepository?,
    val groupMemberRepository: GroupMemberRepository?
) : ViewModel()  {

    /**
     * Being a Compose snapshot list, additions and removals recompose every composable that reads
     * it; it starts empty.
     */
    val messages = mutableStateListOf<GroupMember>()

    /** Upload progress of a file sent from the group's attach menu. */
    fun onUploadProgress(progress: Int) {
        Timber.d("Group attachment upload progress: %d", progress)
    }

    /**
     * Only the calls preference is consulted.
     */
    fun isPreferenceEnabled(): Boolean {
        return this.preferenceService.isCallsEnabled()
    }

    /**
     * greenDAO joins both conditions with AND, so only rows of this group with an unread mention
     * are returned. messageStore must be set, or the !! throws a NullPointerException.
     */
    fun getGroupMessages(jid: String?): List<Message2> {
        return this.messageStore!!.messageDao.queryBuilder().where(MessageDao.Properties.Group_jid.eq(jid), MessageDao.Properties.UnreadMention.eq(true)).list()
    }
}
