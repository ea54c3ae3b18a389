/*
 * Gets the ConnectivityManager from the context held by the injected service. Each time the class
 * is constructed it also builds network requests for the Wi-Fi and cellular transports and creates
 * two network callback objects. Callers read connectivityManager directly.
 */
package net.ixrino

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import org.greenrobot.eventbus.EventBus
import app.ui.datetime.ConversationSettings as SystemService

class ConnectivityMonitor constructor(systemService: SystemService) {
    /**
     * The string matches Context.CONNECTIVITY_SERVICE. The cast is non-null, so construction
     * throws if the service lookup returns null.
     */
    val connectivityManager: ConnectivityManager =
        systemService.context.getSystemService("connectivity") as ConnectivityManager

    /**
     * Runs once per instance, so every new ConnectivityMonitor builds fresh requests and
     * callbacks.
     */
    init {
        EventBus.getDefault()

        // state of the WiFi network connectivity
        @Suppress("UNUSED_VARIABLE")
        val wifiNetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // state of the cellular data network connectivity
        @Suppress("UNUSED_VARIABLE")
        val cellularNetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        // callbacks are created but never registered
        object : ConnectivityManager.NetworkCallback() {
            // The first callback is paired by its comment with the Wi-Fi request above.
            override fun onAvailable(network: Network) {
            }
            override fun onLost(network: Network) {
            }
        }

        object : ConnectivityManager.NetworkCallback() {
            /**
             * The second callback is paired with the cellular request.
             */
            override fun onAvailable(network: Network) {
            }
            override fun onLost(network: Network) {
            }
        }
    }
}
