package broker

import android.content.Context
import app.device.DeviceInfoProvider
import okhttp3.OkHttpClient

/**
 * The client broker that serves each domain's runtime profile at <brokerUrl><domain>/meta.json.
 * The application asks it again on every return to the foreground.
 */
class BrokerService(val context: Context, val deviceInfoProvider: DeviceInfoProvider) {

    /** The system property saltim.broker.url points it at another broker (e.g. one on this machine). */
    val brokerUrl: String = System.getProperty("saltim.broker.url") ?: "https://client-broker.example/"

    val httpClient = OkHttpClient()
}
