package app.receipts

import app.calls.ReceiptRepository

/**
 * Holds the repository but exposes no members; construction is limited to this module.
 */
class ReceiptHolder internal constructor(private val receiptRepository: ReceiptRepository) {


}
