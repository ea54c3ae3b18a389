/*
 * Fragment helpers for EventBus registration guarded by isRegistered, and for short toasts.
 */
package ui

import android.widget.Toast
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus

fun Fragment.registerEventBus() {
    // The check avoids EventBus rejecting a second register of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this)
    }
}

fun Fragment.showToast(string: String?) {
    // requireActivity throws if the fragment is not attached.
    Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT).show()
}

fun Fragment.unregisterEventBus() {
    if (EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().unregister(this)
    }
}
