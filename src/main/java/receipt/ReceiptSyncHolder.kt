package receipt

import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.ReceiptDao

/**
 * The stored delivery receipts that arrived before their message: the receipt code reads them
 * under either name.
 */
class ReceiptSyncHolder {
    val receiptSyncDao: ReceiptDao = DatabaseManager.getReceiptSyncDao()

    val receiptDao: ReceiptDao
        get() = receiptSyncDao
}
