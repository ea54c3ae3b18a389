package com.fenvotor.saltim.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber

/**
 * Runs after a (re)connect: sends the presence that matches whether the app is in the
 * foreground, and updates last active.
 */
class AvailabilityWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val connectionManager = SaltIMApplication.getInstance().stanzaSender ?: return Result.failure()
        return try {
            connectionManager.setAvailability(SaltIMApplication.isForeground, true)
            Result.success()
        } catch (e: Exception) {
            Timber.e("Failed to update availability: %s", e.toString())
            Result.retry()
        }
    }
}
