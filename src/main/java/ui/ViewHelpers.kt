/*
 * Static view-visibility helpers, an OkHttp DNS resolver built on the platform lookup, and an
 * activity consumer that does nothing.
 */
package ui

import android.app.Activity
import android.view.View
import androidx.core.util.Consumer
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

class ViewHelpers {
    companion object {

        fun hideView(view: View) {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            view.visibility = View.GONE
        }

        fun showView(view: View) {
            view.visibility = View.VISIBLE
        }

        /**
         * The View extension beside this method compiles to the same JVM signature, which is why
         * it carries its own JvmName.
         */
        fun setViewVisible(view: View, isVisible: Boolean) {
            when (isVisible) {
                true -> showView(view)
                else -> hideView(view)
            }
        }

        /** The same, called on the view. */
        @JvmName("setViewVisibleOn")
        fun View.setViewVisible(isVisible: Boolean) = setViewVisible(this, isVisible)
    }

    class OkHttpDnsResolver : Dns {

        override fun lookup(hostname: String): List<InetAddress> {
            try {
                // For names that cannot be resolved, getAllByName throws UnknownHostException
                // itself, which OkHttp's Dns contract expects.
                val addresses = InetAddress.getAllByName(hostname)
                val result = addresses.toList()
                return result
            } catch (npe: NullPointerException) {
                // Broken system behaviour!
                val une = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                // The NullPointerException becomes the cause of an UnknownHostException, so
                // callers see an ordinary lookup failure.
                une.initCause(npe)
                throw une
            }
        }
    }

    class NotifactionPermissionDelegate : Consumer<Activity> {
        /**
         * Accepting an activity has no effect.
         */
        override fun accept(activity: Activity) {}

    }
}
