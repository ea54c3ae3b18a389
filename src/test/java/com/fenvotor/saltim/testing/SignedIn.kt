package com.fenvotor.saltim.testing

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.EditText
import androidx.work.WorkManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import com.fenvotor.saltim.ui.main.MainActivity
import fenvotor.com.saltim.R
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.backend.BackendServer
import java.io.FileInputStream
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A user signed in through the app's own screens, against the app's servers on this machine
 * (stubs.backend, started once per test sandbox; Prosody must run: stubs/prosody/start.sh).
 * Call [servers] in a @BeforeClass (the broker setting must be there before the application is
 * created), then [signIn] in a test; [peer] gives a plain Smack client of another user.
 */
object SignedIn {
    const val DOMAIN = "LOCAL"
    private const val TRUST_STORE = "/tmp/saltim-prosody/truststore.p12"
    private var server: BackendServer? = null

    @JvmStatic
    fun servers(): BackendServer {
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE)
        System.setProperty("javax.net.ssl.trustStorePassword", "saltim")
        val s = server ?: BackendServer.start(0, DOMAIN, "localhost").also { server = it }
        System.setProperty("saltim.broker.url", s.url())
        System.setProperty("saltim.syslog.port", s.syslog.port().toString())
        return s
    }

    val app get() = RuntimeEnvironment.getApplication() as SaltIMApplication

    /** Runs the main looper, its clock keeping pace with real time, until [done] holds; fails after [seconds]. */
    fun until(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** The screen the launcher opens on a fresh start (the sign-in screen), on a device that is online. */
    fun signInScreen(): ActivityController<Activity> {
        check(app.brokerService.brokerUrl == servers().url()) { "call SignedIn.servers() in @BeforeClass" }
        // Robolectric's default network is neither connected nor validated, as WorkManager's network constraint needs
        val net = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo
            .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(it).addCapability(c)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val launcher = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return open(shadowOf(launcher.get()).nextStartedActivity).also { launcher.pause().stop().destroy() }
    }

    /** Types the domain and key into the sign-in screen and taps its button, as a user does. */
    fun submit(screen: Activity, domain: String, key: String) {
        screen.findViewById<EditText>(R.id.domain_input_edit_text).setText(domain)
        screen.findViewById<EditText>(R.id.passcode_input_edit_text).setText(key)
        screen.findViewById<android.view.View>(R.id.login).performClick()
    }

    /** The screen open after [signIn] (the main screen, unless the server's answer sent the app elsewhere). */
    var next: ActivityController<Activity>? = null

    /** Signs [alias] in with a new invitation key (or [key], e.g. one a user's invite sent); returns once setup is complete, XMPP is logged in and presence sent. */
    fun signIn(alias: String, key: String = servers().invite(alias)): String {
        // a new process: the flag that the last test's app left set when it asked for media is clear, and no hello of
        // that app (ended before its answer) holds the one-hello-at-a-time slot, which would cancel this app's hellos
        SaltIMApplication.isRequestingMedia = false
        HelloTask::class.java.getDeclaredField("helloJobSlot").apply { isAccessible = true }.set(null, null)
        val screen = signInScreen()
        submit(screen.get(), DOMAIN, key)
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app)
        until("setup_complete", 60) { prefs.getBoolean("setup_complete", false) }
        until("hello, then the sign-in screen closes") { screen.get().isFinishing }
        // as Android does: the screen the app started next (the main screen) opens, the finished one goes
        next = open(shadowOf(app).nextStartedActivity)
        screen.pause().stop().destroy()
        until("XMPP login", 60) { app.stanzaSender?.connection?.isAuthenticated == true }
        val work = WorkManager.getInstance(app)
        until("the connect work done") { work.getWorkInfosForUniqueWork("connectAndAvailWork").get().all { it.state.isFinished } }
        return SaltIMApplication.AppHelper.myJid
    }

    /** The main screen, as the launcher opens it for the signed-in user. */
    fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        shadowOf(open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()).nextStartedActivity).setup().get()

    class Peer(val account: BackendServer.Account, val connection: XMPPTCPConnection)

    /** Another directory user, logged in to Prosody by a plain Smack client. */
    fun peer(alias: String): Peer {
        val account = servers().enroll(alias)
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(TRUST_STORE).use { load(it, "saltim".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        val config = XMPPTCPConnectionConfiguration.builder()
            .setHost("127.0.0.1").setPort(5223).setXmppDomain("localhost")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(tls)
            .setUsernameAndPassword(account.jid.substringBefore("@"), account.password)
            .setResource(Resourcepart.from(account.deviceId)).build()
        return Peer(account, XMPPTCPConnection(config).apply { connect(); login() })
    }

    private fun open(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup()
    }
}
