package com.fenvotor.saltim.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calls.ContactRepository
import app.loaders.MessageLoader
import app.loaders.ReceiptLoader
import app.messaging.MpopService
import app.messagestatus.MessageStatusDisplayItem
import com.fenvotor.saltim.db.Message2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One message and its receipts, for the message info and find-message screens.
 */
class MessageInfoViewModel(
    val messageLoader: MessageLoader,
    val receiptLoader: ReceiptLoader,
    val readReceiptStore: MpopService,
    val contactRepository: ContactRepository,
) : ViewModel() {

    /** The message loaded, or null when no message has the id asked for. */
    val status: LiveData<Message2?> = MutableLiveData()

    /** The recipients of the message by state: "Read", "Delivered", "Sent", "Queued". */
    val messageInfo: LiveData<HashMap<String, List<MessageStatusDisplayItem>>> = MutableLiveData()

    /** Whether a message was found for the id asked for. */
    val deliveryReceipt: LiveData<Boolean> = MutableLiveData()

    /** Loads the message with this packet or correlation id, and its receipts. */
    fun loadMessage(id: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            val message = id?.trim()?.takeIf { it.isNotEmpty() }?.let { messageLoader.load(it) }
            (status as MutableLiveData).postValue(message)
            (deliveryReceipt as MutableLiveData).postValue(message != null)
            if (message != null) {
                (messageInfo as MutableLiveData).postValue(receiptLoader.load(message))
            }
        }
    }
}
