package callservices

import android.os.Handler
import android.os.HandlerThread
import app.call.CallStatsPoller
import app.calls2.CandidateStatsReport

/**
 * The stats polling of the current call: its thread, handler and poller exist from the call's
 * first connect until the call ends. [statsReporter] collects the candidate pairs the poller finds.
 */
class CallStatsLoggerService(val statsReporter: CandidateStatsReport) {
    var statsThread: HandlerThread? = null
    var statsHandler: Handler? = null
    var statsPoller: CallStatsPoller? = null
}
