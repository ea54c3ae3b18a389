package broker

import android.content.Context
import app.device.DeviceInfoProvider
import okhttp3.OkHttpClient

/**
 * The client broker that serves each domain's runtime profile at <brokerUrl><domain>/meta.json.
 * The application asks it again on every return to the foreground.
 */
class BrokerService(val context: Context, val deviceInfoProvider: DeviceInfoProvider) {

    val brokerUrl = "https://client-broker.example/"

    val httpClient = OkHttpClient()
}
