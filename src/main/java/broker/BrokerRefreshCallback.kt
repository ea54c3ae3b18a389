/*
 * OkHttp calls either onFailure or onResponse once per request. Only the success path of
 * onResponse touches AppConfig; every other outcome is just logged.
 */
package broker

import app.profile.AppConfig
import app.profile.RuntimeProfile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

/**
 * Applies a refreshed meta.json of the current domain. Only a complete profile (portal, XMPP host
 * and domain, SPKI fingerprints) replaces the one in AppConfig; anything else keeps the old one.
 */
class BrokerRefreshCallback(private val brokerService: BrokerService, private val domain: String?) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Timber.w("[BROKER-REFRESH] Refresh from broker failed: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) {
                Timber.w("[BROKER-REFRESH] Broker answered ${it.code}")
                // Returning here still closes the response, since use wraps the inline block in
                // try/finally.
                return
            }
            try {
                val reader = JSONObject(it.body!!.string())
                // This is null when the key is missing or is not an array. An empty array passes
                // the check and yields an empty fingerprint list.
                val spkiArray = reader.optJSONArray("SPKI_FINGERPRINTS")
                if (!reader.has("PORTAL_HOST") || !reader.has("XMPP_HOST") || !reader.has("XMPP_DOMAIN") || spkiArray == null) {
                    Timber.w("[BROKER-REFRESH] Incomplete profile from broker, keeping the current one")
                    return
                }
                val xmppHost = reader.getString("XMPP_HOST")
                val spkis = ArrayList<String>()
                for (i in 0 until spkiArray.length()) spkis.add(spkiArray.getString(i))
                // Several hosts are derived from the XMPP host. With XMPP_HOST im.example, both
                // conference hosts become conference.im.example, and TURN falls back to im.example
                // when TURN_HOST is absent.
                val profile = RuntimeProfile(
                    domain, reader.getString("PORTAL_HOST"), xmppHost, reader.getString("XMPP_DOMAIN"),
                    "conference.$xmppHost", "conference.$xmppHost", xmppHost,
                    reader.optString("TURN_HOST", xmppHost), reader.optString("BUG_REPORT", null),
                    reader.optString("REPORT_HOST", null), spkis
                )
                AppConfig.init(profile, brokerService.context)
                Timber.i("[BROKER-REFRESH] Profile refreshed for domain: $domain")
            } catch (je: JSONException) {
                // A malformed body or a null value lands here before AppConfig.init runs, so
                // nothing is replaced.
                Timber.e("[BROKER-REFRESH] $je")
            }
        }
    }
}
