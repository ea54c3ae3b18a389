package app.receipts

import app.calls.ReceiptRepository

/**
 * Holds the repository where a delivery receipt that arrived before its message is stored;
 * construction is limited to this module.
 */
class ReceiptHolder internal constructor(val receiptRepository: ReceiptRepository) {


}
