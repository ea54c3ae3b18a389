package app.callstate

import events.SpeakerEvent
import org.greenrobot.eventbus.EventBus

/** The call screen's requests to the running call service, sent over the event bus. */
class CallStateStore {

    /** Asks the call service to route the call's audio to the loudspeaker, or away from it. */
    fun changeAudioSpeaker(speakerOn: Boolean) {
        EventBus.getDefault().post(SpeakerEvent(speakerOn))
    }
}
