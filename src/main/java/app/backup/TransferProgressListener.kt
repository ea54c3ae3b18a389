/*
 * Relays TransferUtility download events: completion and errors go to the DownloadCallback, and
 * each progress update is logged and posted on the default EventBus as a Range.
 */
package app.backup

import app.common.Range
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.Locale

class TransferProgressListener(restoreCallback: DownloadCallback) : TransferListener {
    val callback: DownloadCallback = restoreCallback

    override fun onStateChanged(id: Int, state: TransferState) {
        // Only COMPLETED reaches onSuccess; every other state, including failures or cancellations
        // reported as states, is ignored here.
        if (state === TransferState.COMPLETED) {
            callback.onSuccess()
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        Timber.i("[RESTORE] Downloaded ".plus(bytesCurrent).plus(" of ").plus(bytesTotal))
        // Total comes first, then current: 500 of 2000 bytes posts Range(2000.0, 500.0).
        EventBus.getDefault().post(Range(bytesTotal.toDouble(), bytesCurrent.toDouble()))
    }

    override fun onError(id: Int, ex: Exception) {
        Timber.e(String.format(Locale.UK, "Error Downloading: ID = %d - %s", id, ex.message))
        callback.onError(ex)
    }
}
