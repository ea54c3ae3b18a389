/*
 * Reacts to connectivity broadcasts by either announcing a lost connection or reconnecting the
 * chat client. The companion's check treats the device as online when the Wi-Fi or mobile network
 * reports connected. The receiver runs that check only for the connectivity-change action and only
 * while the app is in the foreground. A reconnect also needs both the stored host and service name
 * preferences.
 */
package com.fenvotor.saltim.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import app.chat.ConnectionManager
import com.fenvotor.saltim.SaltIMApplication
import events.ConnectionLostEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ConnectionReceiver: BroadcastReceiver() {

    companion object ConnectionChecker {
        @JvmStatic
        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val networkInfo1: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            // Each type is checked on its own, and a missing network info counts as not connected.
            // Any other transport, such as Ethernet, reads as offline here.
            return networkInfo != null && networkInfo.isConnected || networkInfo1 != null && networkInfo1.isConnected
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null && intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
            // Background updates are dropped entirely: no lost-connection event is posted and no
            // reconnect is attempted.
            if (!SaltIMApplication.isForeground) {
                    Timber.w("Connection update but we're backgrounded. Ignoring")
                    return
            }

            if (!ConnectionChecker.isNetworkConnected(context)){
                Timber.w("ConnectionReceiver: we've gone offline")
                EventBus.getDefault().post(ConnectionLostEvent())
                return
            }

            // Only connect once the host and service name have been stored
            val host = PreferenceManager.getDefaultSharedPreferences(context).let {
                return@let it.getString("XMPP_HOST", null)
            }
            val serviceName = PreferenceManager.getDefaultSharedPreferences(context).let {
                return@let it.getString("SERVICE_NAME", null)
            }
            // If either preference is missing, the receiver only logs a warning and does not try
            // again.
            if (host != null && serviceName != null) {
                Timber.v("We are good to go. Let's setIdAndConnect the XMPPService")
                ConnectionManager.connectAndAvailability()
            } else
                Timber.w("Cannot continue with service setIdAndConnect as we don't have a host or service name")
        }
    }
}
