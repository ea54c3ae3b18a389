/*
 * Opens the tapped image in the image viewer with the message body, attachment id and the group
 * jid or else the related jid. While audio is recording it shows a toast and logs instead, and
 * when there is no local path it does nothing.
 */
package conversation.viewholder

import android.view.View
import android.widget.Toast
import app.chat2.AudioHelper
import fenvotor.com.saltim.R
import com.fenvotor.saltim.ui.activities.ViewImageActivity
import timber.log.Timber

class ViewImageClickListener(private val owner: ImageMessageViewHolder, private val view: View) : View.OnClickListener {
    override fun onClick(v: View) {
        if (AudioHelper.recording) {
            Toast.makeText(v.context, R.string.cannot_open, Toast.LENGTH_SHORT).show()
            Timber.i("Cannot open image right now as audio is being recorded")
        } else {
            owner.message.attachment.local_path?.let {
                ViewImageActivity.ViewImageLauncher.start(view.context, owner.message.body, owner.message.attachment.id, owner.message.group_jid ?: owner.message.related_jid)
            }
        }
    }
}
