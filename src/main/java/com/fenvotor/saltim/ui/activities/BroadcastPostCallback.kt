/*
 * Bridges a view holder's remove action to the adapter; every remove request calls
 * clearAttachments, whichever row triggered it.
 */
package com.fenvotor.saltim.ui.activities

class BroadcastPostCallback(
    private val callback: NewBroadcastPostActivity.AttachmentAdapter
) : NewBroadcastPostActivity.AttachmentViewHolder.RemoveAttachmentListener {
    override fun onRemoveAttachment() {
        callback.clearAttachments()
    }
}
