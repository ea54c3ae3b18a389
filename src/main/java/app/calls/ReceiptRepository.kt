/*
 * Wraps the receipt sync holder passed in and declares no methods.
 */
package app.calls

import receipt.ReceiptSyncHolder

class ReceiptRepository(val receiptDataSource: ReceiptSyncHolder) {
}
