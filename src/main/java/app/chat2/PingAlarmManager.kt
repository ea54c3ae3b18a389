package app.chat2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.WeakHashMap
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.ping.PingManager
import timber.log.Timber

/**
 * Keeps the XMPP connection checked while the device sleeps: an inexact repeating alarm every
 * half hour wakes the receiver, which pings the server of each started connection (Smack skips
 * the ping when the server was heard from recently). onCreate sets the alarm up once; the
 * connection's teardown unregisters the receiver and cancels the alarm.
 */
class PingAlarmManager private constructor(private val connection: XMPPConnection) {

    /** Only started connections are pinged when the alarm fires. */
    @Volatile
    var started = false

    companion object {
        private const val ACTION_PING = "fenvotor.com.saltim.PING_ALARM"

        private val instances = WeakHashMap<XMPPConnection, PingAlarmManager>()

        @JvmField
        var context: Context? = null

        @JvmField
        var alarmManager: AlarmManager? = null

        @JvmField
        var pendingIntent: PendingIntent? = null

        @JvmField
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val managers = synchronized(instances) { instances.values.filter { it.started } }
                Timber.d("Ping alarm: %d connection(s) to check", managers.size)
                for (manager in managers) {
                    Thread(PingRunnable(PingManager.getInstanceFor(manager.connection))).start()
                }
            }
        }

        @JvmStatic
        fun forConnection(connection: XMPPConnection?): PingAlarmManager {
            requireNotNull(connection) { "No connection to ping" }
            return synchronized(instances) {
                instances.getOrPut(connection) { PingAlarmManager(connection) }
            }
        }

        /** Sets up ping for a newly created connection. */
        @JvmStatic
        fun configurePing(connection: XMPPConnection) {
            forConnection(connection)
        }

        @JvmStatic
        @Synchronized
        fun onCreate(appContext: Context) {
            // A second set-up (a new connection manager) replaces the first registration.
            try {
                context?.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                // Already unregistered when the previous connection was torn down.
            }
            pendingIntent?.let { alarmManager?.cancel(it) }
            val ctx = appContext.applicationContext
            ContextCompat.registerReceiver(ctx, receiver, IntentFilter(ACTION_PING), ContextCompat.RECEIVER_NOT_EXPORTED)
            val manager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = PendingIntent.getBroadcast(ctx, 0, Intent(ACTION_PING).setPackage(ctx.packageName),
                PendingIntent.FLAG_IMMUTABLE)
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, intent)
            context = ctx
            alarmManager = manager
            pendingIntent = intent
        }
    }
}
