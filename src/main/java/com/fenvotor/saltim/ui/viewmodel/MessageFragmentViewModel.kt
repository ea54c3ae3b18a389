package com.fenvotor.saltim.ui.viewmodel

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.device.PreferenceService
import app.messages.MessageRepository
import app.notification.service.NotificationService
import chat.ChatSummary

/**
 * The chats list: the conversations read from the message store, the most recently active first.
 */
class MessageFragmentViewModel(
    val messageRepository: MessageRepository,
    private val notificationService: NotificationService,
    private val preferences: PreferenceService,
) : ViewModel() {

    /**
     * Whether the chats list is on screen. The list subscribes to events only while resumed, so
     * the state holds while its handlers run.
     */
    class ChatState(var isChatVisible: Boolean = true)

    val chatState = ChatState()

    val conversations = MutableLiveData<LinkedHashMap<String, ChatSummary>>()

    /** Reads the conversations again; off the main thread the new list is posted. */
    fun refresh() {
        val summaries = messageRepository.getChatSummaries()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            conversations.value = summaries
        } else {
            conversations.postValue(summaries)
        }
    }
}
