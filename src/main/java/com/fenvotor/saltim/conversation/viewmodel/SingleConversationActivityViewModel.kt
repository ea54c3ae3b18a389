/*
 * Holds services and mutable screen flags for a one-to-one conversation, plus two timers that are
 * cancelled when the ViewModel is cleared.
 */
package com.fenvotor.saltim.conversation.viewmodel

import androidx.lifecycle.ViewModel

import app.device.PreferenceService
import app.calls.ContactRepository
import app.events.EventBusService
import app.files.FileService
import app.velvator.OutgoingVelvatorHandler
import app.messaging.MpopService
import app.wrapper.ServiceWrapper
import app.chat.XmppConnectionService

import java.util.Timer

class SingleConversationActivityViewModel(
    val fileService: FileService,
    val eventBusService : EventBusService,
    val requestLastActiveUseCase: ServiceWrapper,
    val xmppConnectionService: XmppConnectionService,
    val preferenceService: PreferenceService,
    val outgoingVelvatorHandler: OutgoingVelvatorHandler,
    val mpopService: MpopService,
    val groupRepository: ContactRepository?
) : ViewModel() {
    var active = true
    var idleTimer: Timer? = null
    var paused = false
    var timer: Timer? = null

    /**
     * Runs when the owning scope finishes. Cancelling a java.util.Timer discards its scheduled
     * tasks, and a null timer is skipped by the safe call.
     */
    override fun onCleared() {
        super.onCleared()
        idleTimer?.cancel()
        timer?.cancel()
    }
}
