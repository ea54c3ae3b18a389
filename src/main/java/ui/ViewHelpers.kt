package ui

import android.app.Activity
import android.view.View
import c2.h_2
import java.net.InetAddress
import java.net.UnknownHostException
import xg.n_2

class ViewHelpers {
    companion object {

        fun View.hideView() {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            visibility = View.GONE
        }

        fun View.showView() {
            visibility = View.VISIBLE
        }

        fun setViewVisible(view: View, isVisible: Boolean) {
            when (isVisible) {
                true -> view.showView()
                else -> view.hideView()
            }
        }
    }

    class OkHttpDnsResolver : n_2 {

        /**
         * Lookup failures surface only as UnknownHostException, so callers need to catch that
         * single type.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            try {
                val addresses = InetAddress.getAllByName(hostname)
                val result = addresses.toList()
                return result
            } catch (npe: NullPointerException) {
                // Broken system behaviour!
                val une = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                // Keeps the original exception as the cause for diagnosis.
                une.initCause(npe)
                throw une
            }
        }
    }

    class NotifactionPermissionDelegate : h_2 {
        override fun a(activity: Activity) {}

    }
}
