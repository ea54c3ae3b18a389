/*
 * Returns the delivered time of the receipt row for a message id. The result is null when no row
 * matches or the row has no delivered time.
 */
package app.receipts

import app.calls.ReceiptRepository
import com.fenvotor.saltim.db.ReceiptDao
import java.util.Date

class ReceiptDeliveryLookup(private val receiptRepository: ReceiptRepository) {

    fun getDeliveredTime(messageId: String): Date? {
        val receiptDataSource = receiptRepository.receiptDataSource
        return receiptDataSource.receiptSyncDao.queryBuilder()
            .where(ReceiptDao.Properties.MessageId.eq(messageId))
            .unique()
            ?.delivered
    }

}
