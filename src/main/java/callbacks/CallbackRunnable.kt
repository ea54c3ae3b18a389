package callbacks

import android.content.Context
import com.fenvotor.saltim.receivers.BurnDelayReceiver

/** After a burn, schedules the next due burn of each kind (P2P and group) off the main thread. */
class CallbackRunnable(private val context: Context) : Runnable {
    override fun run() = BurnDelayReceiver.loadBurnDelay(context)
}
