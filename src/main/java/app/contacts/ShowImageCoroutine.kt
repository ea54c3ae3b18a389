/*
 * Loads the attachment by owner.attachmentId into owner.attachment and stops when there is none.
 * Otherwise it decrypts the attachment to a temp file, which Glide loads at IMMEDIATE priority
 * into owner.imageView.
 */
package app.contacts

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.fenvotor.saltim.db.DatabaseManager

class ShowImageCoroutine(private val owner: ProfileFragment) {
    fun showImage() {
        owner.attachment = DatabaseManager.getAttachmentDao().load(owner.attachmentId)
        if (owner.attachment == null) return
        val imageFile = owner.fileService.decryptAttachmentToTemp(owner.attachment!!, "image")
        val activity = owner.requireActivity()
        Glide.with(activity)
            .load(imageFile)
            .priority(Priority.IMMEDIATE)
            .into(owner.imageView)
    }
}
