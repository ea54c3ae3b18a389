package com.fenvotor.saltim.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chat.XmppConnectionService
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.HelloTask
import org.jivesoftware.smack.sasl.SASLErrorException
import timber.log.Timber

/**
 * Connects and logs in to the XMPP server through the application's ConnectionManager (created
 * here if the account and the server profile are there). A failed attempt is retried by
 * WorkManager; refused credentials end the work and ask the server (hello) whether this device
 * was deauthorised.
 */
class XMPPConnectWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val xmppConnectionService: XmppConnectionService
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        if (xmppConnectionService.connection?.isAuthenticated == true) {
            Timber.i("XMPP already connected and authenticated")
            return Result.success()
        }
        val application = SaltIMApplication.getInstance()
        application.initMailer()
        val connectionManager = application.stanzaSender
        if (connectionManager == null) {
            Timber.w("No account or server profile yet. Not connecting")
            return Result.failure()
        }
        return try {
            if (connectionManager.connect()) Result.success() else Result.retry()
        } catch (e: SASLErrorException) {
            Timber.e("XMPP login refused: %s", e.toString())
            HelloTask(null, true, true).execute()
            Result.failure()
        }
    }
}
