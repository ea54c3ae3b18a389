package app.usecases

import app.calls.CallManager2
import app.calls2.RoomListLoader
import events.RoomsUpdatedEvent
import org.greenrobot.eventbus.EventBus

/**
 * The main screen's counts and lists that come from storage and the server: calls not looked at
 * yet (the recents badge) and the conference rooms on offer (the recents dot).
 */
class MainScreenUseCase(private val callRepository: CallManager2, private val roomListLoader: RoomListLoader) {

    fun unseenMissedCallCount(): Long = callRepository.getUnviewedCallCount()

    /** Loads the available rooms and posts them, sticky, for the tabs that show them. */
    fun update() {
        EventBus.getDefault().postSticky(RoomsUpdatedEvent(roomListLoader.loadAvailableRooms()))
    }
}
