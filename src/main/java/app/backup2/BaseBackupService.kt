package app.backup2

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler
import com.fenvotor.saltim.NotificationHelper
import androidx.core.app.ServiceCompat
import android.content.pm.ServiceInfo
import fenvotor.com.saltim.R
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Base class for backup services.
 */
abstract class BaseBackupService : Service() {

    /**
     * Assigned in onCreate and unregistered in onDestroy, so it is set for the service's whole
     * life.
     */
    lateinit var networkLossHandler : TransferNetworkLossHandler

    /**
     * Display title.
     */
    abstract val title: Int

    /**
     * Display message.
     */
    abstract val message: Int

    /**
     * Displayed icon.
     */
    abstract val icon: Int

    /**
     * Defined notification id.
     */
    abstract val notificationId: Int

    /**
     * Perform the backup work.
     *
     * @param intent    provided [Intent]
     */
    abstract fun performWork(intent: Intent)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (! EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Register so we can handle network changes.
        // The handler is a shared instance, created on first use.
        networkLossHandler = synchronized(TransferNetworkLossHandler::class.java) {
            // getInstance checks and creates under the same class lock, so services created at the
            // same moment all register one shared instance.
            TransferNetworkLossHandler.getInstance(this)
        }
        // This must pair with unregisterReceiver in onDestroy. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(
            this,
            networkLossHandler,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d( "Service starting.")

        // Display notification.
        val notification = NotificationHelper.createBackupRestoreNotification(this,
                title, message, R.drawable.ic_download, 0, 100)

        // Android 14 (API 34) and later start the foreground service with its declared type.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notificationId, notification)
        }

        // Perform the work of the registered service.
        try {
            // This runs on the thread that called onStartCommand. Any Exception, including one
            // from a null intent, is printed here and does not stop the service.
            performWork(intent!!)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The title argument becomes the notification message under a fixed backup title. For example,
     * progress 25 with max 100 shows a quarter-full bar.
     */
    fun updateProgress(title : Int, progress : Int, max : Int) {
        val notification = NotificationHelper.createBackupRestoreNotification(this,
                R.string.backup, title, icon, progress, max)
        NotificationHelper.showNotification(this, notificationId, notification)
    }

    /**
     * Cancels this service's notification.
     */
    fun startNotification() {
        NotificationHelper.cancelNotification(notificationId, this)
    }

    override fun onDestroy() {
        Timber.d( "Service being destroyed.")
        // The notification is cancelled before the receiver is unregistered and the service is
        // torn down.
        startNotification()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        unregisterReceiver(networkLossHandler)

        super.onDestroy()
    }

}
