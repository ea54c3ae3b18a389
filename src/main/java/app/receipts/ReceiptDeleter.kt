/*
 * Deletes the receipt row whose message id matches, using the repository's receipt DAO. When no
 * row matches, nothing is deleted or logged.
 */
package app.receipts

import app.calls.ReceiptRepository
import com.fenvotor.saltim.db.ReceiptDao
import timber.log.Timber

class ReceiptDeleter(private val receiptRepository: ReceiptRepository) {

    fun deleteReceipt(messageId: String) {
        val dao = receiptRepository.receiptDataSource.receiptSyncDao
        val receipt = dao.queryBuilder()
            .where(ReceiptDao.Properties.MessageId.eq(messageId))
            .unique()
        if (receipt != null) {
            Timber.i("Deleting receipt. MessageId: $messageId")
            dao.delete(receipt)
        }
    }

}
