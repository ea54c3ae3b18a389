/*
 * Turns bytes freed so far into a percentage of bytesToDelete, posts it as deletionProgress, and
 * ends the run at exactly 100. For example, 500 of 2000 bytes gives 25; if either value is zero,
 * the result counts as 100.
 */
package app.zalberix

import com.fenvotor.saltim.ui.zalbeRix.ManageLocalAttachmentsFragmentViewModel

fun ManageLocalAttachmentsFragmentViewModel.percentageOfDeletionCompleted(
    storageFreedOnDeletionBytes: Long
) {
    val percentageCompleted =
        if (bytesToDelete.toInt() == 0 || storageFreedOnDeletionBytes.toInt() == 0)
            100.0
        else (storageFreedOnDeletionBytes.toDouble() / bytesToDelete.toDouble() * 100)
    deletionProgress.postValue(percentageCompleted.toInt())

    // store whether deletion is completed
    if (percentageCompleted == 100.0) {
        deleting.postValue(false)
        deletionComplete.postValue(true)
    }
}
