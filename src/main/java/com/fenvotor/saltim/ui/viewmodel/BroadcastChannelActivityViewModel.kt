package com.fenvotor.saltim.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.broadcasts.BroadcastChannelHelper
import app.calls.BroadcastRepository
import app.device.PreferenceService
import app.messages.MessageRepository
import com.fenvotor.saltim.db.BroadcastMessage

/**
 * One broadcast channel's screen: its broadcasts, newest first, and whether the broadcast
 * notification should go once the channel is open.
 */
class BroadcastChannelActivityViewModel(
    private val preferences: PreferenceService,
    val repository: BroadcastChannelHelper,
    private val broadcastRepository: BroadcastRepository,
    private val messageRepository: MessageRepository,
) : ViewModel() {

    val messagesLiveData = MutableLiveData<List<BroadcastMessage>>()

    val cancelNotificationsLiveData = MutableLiveData<Boolean>()

    /** Reads the channel's broadcasts again; callable from any thread. */
    fun loadBroadcasts(groupJid: String) {
        messagesLiveData.postValue(repository.loadBroadcasts(groupJid))
    }

    /** Whether unread broadcasts are left, whose notification the open channel replaces. */
    fun hasUnreadBroadcasts(): Boolean = broadcastRepository.countUnread() > 0
}
