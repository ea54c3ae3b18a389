package app.xmpp.groupupdate

import app.callstate.CallStateStore
import app.calls.CallManager2
import app.calls.ContactRepository
import app.device.PreferenceService

/**
 * What the call log updates from our other devices need: the contacts to name the call's
 * participants and the call records to store the call in.
 */
class GroupCallNotifier(
    val callStateStore: CallStateStore,
    val preferenceService: PreferenceService,
    val callLogService: CallManager2,
    val contactRepository: ContactRepository
)
