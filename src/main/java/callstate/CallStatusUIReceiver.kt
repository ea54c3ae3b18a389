/*
 * Once registered with the default EventBus, it gets each CallStateChangedEvent on the main thread
 * and passes the state to show, which maps it through TEXTS to a string resource and picks the
 * text colour through POSITIVE. A state in ENDED also unregisters the receiver and schedules
 * finish on a main-looper handler. As a sticky subscriber, it gets the last state posted before
 * registration at once, and that state replaces initialStatus.
 */
package callstate

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import callevents.CallStateChangedEvent
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows a call screen's call state (the CALL_STATUS_* strings of CallStateChangedEvent) in its
 * status view, starting with [initialStatus]. When the call has ended it closes the screen two
 * seconds later, once the user could read why, and stops listening.
 */
class CallStatusUIReceiver(
    private val activity: Activity,
    private val statusView: TextView,
    initialStatus: String
) {
    private val handler = Handler(Looper.getMainLooper())

    init {
        show(initialStatus)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CallStateChangedEvent) {
        // Once the screen is closing or gone, the event is dropped and the receiver stops
        // listening, so no late event touches its views or schedules another finish.
        if (activity.isFinishing || activity.isDestroyed) {
            EventBus.getDefault().unregister(this)
            return
        }
        event.state?.let { show(it) }
        // A null state is never in ENDED. For CALL_STATUS_RUNGOUT, the no-answer text is shown in
        // the negative colour first, then listening stops and the screen closes 2000 ms later.
        if (event.state in ENDED) {
            EventBus.getDefault().unregister(this)
            handler.postDelayed({ activity.finish() }, 2000)
        }
    }

    private fun show(status: String) {
        // A status missing from TEXTS leaves the text and colour as they were.
        val text = TEXTS[status] ?: return
        statusView.setText(text)
        // The held statuses, reconnecting and every ended status fall outside POSITIVE and get
        // R.color.negative.
        val positive = status in POSITIVE
        statusView.setTextColor(ContextCompat.getColor(activity, if (positive) R.color.positive else R.color.negative))
    }

    companion object {
        private val TEXTS = mapOf(
            "CALL_STATUS_INCOMING" to R.string.incoming_call,
            "CALL_STATUS_CONTACTING" to R.string.call_status_contacting,
            "CALL_STATUS_RINGING" to R.string.call_status_ringing,
            "CALL_STATUS_ONGOING" to R.string.call_status_ongoing,
            "CALL_STATUS_RECONNECTED" to R.string.call_status_ongoing,
            "CALL_STATUS_RECONNECTING" to R.string.call_status_reconnecting,
            "CALL_STATUS_YOU_HELD" to R.string.call_status_on_hold,
            "CALL_STATUS_CONTACT_HELD" to R.string.call_status_contact_held,
            "CALL_STATUS_YOU_REJECTED" to R.string.call_status_rejected,
            "CALL_STATUS_CONTACT_REJECTED" to R.string.call_status_contact_rejected,
            "CALL_STATUS_YOU_TERMINATED" to R.string.call_status_ended,
            "CALL_STATUS_CONTACT_TERMINATED" to R.string.call_status_ended,
            "CALL_STATUS_CONTACT_BUSY" to R.string.call_status_busy,
            "CALL_STATUS_RUNGOUT" to R.string.call_status_no_answer,
            "CALL_STATUS_CONNECTION_DOWN" to R.string.call_status_connection_down
        )

        private val POSITIVE = setOf(
            "CALL_STATUS_INCOMING", "CALL_STATUS_CONTACTING", "CALL_STATUS_RINGING",
            "CALL_STATUS_ONGOING", "CALL_STATUS_RECONNECTED"
        )

        /**
         * Exactly the non-null statuses of the CallPeerState values whose isEnded is true.
         */
        private val ENDED = setOf(
            "CALL_STATUS_YOU_REJECTED", "CALL_STATUS_CONTACT_REJECTED", "CALL_STATUS_YOU_TERMINATED",
            "CALL_STATUS_CONTACT_TERMINATED", "CALL_STATUS_CONTACT_BUSY", "CALL_STATUS_RUNGOUT",
            "CALL_STATUS_CONNECTION_DOWN"
        )
    }
}
