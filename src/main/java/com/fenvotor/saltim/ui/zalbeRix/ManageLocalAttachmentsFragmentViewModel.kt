package com.fenvotor.saltim.ui.zalbeRix

import android.text.format.Formatter
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.files.FileService
import app.localattachments.LocalAttachmentDeleter
import app.localattachments.LocalAttachmentLoader
import app.zalberix.getTotalAttachments
import app.zalberix.getTotalStorageFormatted
import app.zalberix.percentageOfDeletionCompleted
import com.fenvotor.saltim.SaltIMApplication
import fenvotor.com.saltim.R
import java.io.File

/**
 * State of the local attachment storage screen: how many downloaded attachments the app keeps and
 * how much space they take, and the deletion of those older than the chosen timeframe, in batches.
 */
class ManageLocalAttachmentsFragmentViewModel(
    val fileServiceWrapper: LocalAttachmentLoader,
    val storageFileServiceWrapper: LocalAttachmentDeleter,
    val fileService: FileService,
) : ViewModel() {

    companion object {
        /** Files deleted per batch. */
        const val BATCH = 20

        @JvmStatic
        fun formatStorage(bytes: Long): String =
            Formatter.formatShortFileSize(SaltIMApplication.getInstance().applicationContext, bytes)
    }

    // Timeframes offered, in months.
    val eighteenMonths = 18
    val twelveMonths = 12
    val sixMonths = 6
    val threeMonths = 3

    /** Months; files older than that are deleted. 0 means every file. */
    var selectedTimeframe = 0
    var attachmentsCount = 0
    /** What the confirmed deletion is expected to free, fixed when the dialog shows. */
    var bytesToDelete = 0L

    val showDeleteDialog = MutableLiveData(false)
    val deleting = MutableLiveData(false)
    val deletionComplete = MutableLiveData(false)
    val totalStorage = MutableLiveData<String>()
    val totalAttachments = MutableLiveData<String>()
    val deletedBytes = MutableLiveData(0L)
    val deletionProgress = MutableLiveData(0)

    /** A timeframe was tapped: asks for confirmation when anything is that old. */
    fun setTimeframe(months: Int) {
        selectedTimeframe = months
        attachmentsCount = getAttachmentsToDelete()?.size ?: 0
        if (getUncachedStorageBytes() > 0) {
            deletedBytes.value = 0L
            deletionProgress.value = 0
            showDeleteDialog.value = true
        } else {
            Toast.makeText(fileService.context, R.string.nothing_to_delete, Toast.LENGTH_SHORT).show()
        }
    }

    fun getAttachmentsToDelete(): List<File>? = fileServiceWrapper.filesOlderThan(selectedTimeframe)

    fun countBytesToDelete(): Long = getAttachmentsToDelete()?.sumOf { it.length() } ?: 0L

    fun getUncachedStorageBytes(): Long = countBytesToDelete()

    fun formatSize(bytes: Long): String = formatStorage(bytes)

    /**
     * Deletes the next batch while a deletion runs, then reports the share freed; once nothing is
     * left the deletion completes and the totals are counted again.
     */
    suspend fun deleteBatch(alreadyDeleted: Long) {
        if (deleting.value != true) return
        val batch = getAttachmentsToDelete() ?: emptyList()
        val freed = alreadyDeleted + storageFileServiceWrapper.delete(batch.take(BATCH))
        deletedBytes.postValue(freed)
        // The last batch reports everything freed, which completes the deletion.
        val last = batch.size <= BATCH
        percentageOfDeletionCompleted(if (last) bytesToDelete else freed)
        if (last) {
            getTotalAttachments()
            getTotalStorageFormatted()
        }
    }
}
