/*
 * Receives transfer callbacks for one backup upload. It relays progress as Dimensions events on
 * the default EventBus and forwards errors and completion to the scheduler's DownloadListener.
 */
package app.backup

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import app.common.Dimensions
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Locale

/**
 * Listener that reports backup upload progress and completion.
 */
class BackupUploadListener internal constructor(callback: BackupScheduler.DownloadListener,
                                                val transferUtility: TransferUtility) :
    TransferListener {
    val callback: BackupScheduler.DownloadListener = callback

    override fun onError(id: Int, e: Exception) {
        Timber.e(String.format(Locale.UK, "Error uploading: ID = %d - %s", id,
            e.message))
        callback.onError(e)
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        // Once BackupScheduler.backupRunning is false, each progress callback cancels the transfer
        // instead of posting progress, so a cancelled backup stops at the next progress report.
        if (BackupScheduler.backupRunning) {
            Timber.d("Uploaded $bytesCurrent of $bytesTotal")
            EventBus.getDefault().post(Dimensions(bytesTotal.toDouble(), bytesCurrent.toDouble()))
        } else {
            Timber.d("Backup has been cancelled, so don't get broadcast messages.")
            transferUtility.cancel(id)
        }
    }

    override fun onStateChanged(id: Int, state: TransferState) {
        // Only COMPLETED triggers onSuccess; other states, such as paused or cancelled, reach no
        // callback here.
        if (TransferState.COMPLETED == state) {
            callback.onSuccess()
        }
    }
}
