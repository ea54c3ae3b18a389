package ui

import android.widget.Toast
import androidx.fragment.app.Fragment
import sh.c_2

fun Fragment.registerEventBus() {
    // Checking first keeps repeated calls from registering the fragment twice.
    if (!c_2.c().g(this)) {
        c_2.c().m(this)
    }
}

fun Fragment.showToast(string: String?) {
    Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT).show()
}

fun Fragment.unregisterEventBus() {
    // Unregisters only a registered fragment.
    if (c_2.c().g(this)) {
        c_2.c().q(this)
    }
}
