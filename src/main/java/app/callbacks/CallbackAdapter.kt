/*
 * Implements three callback interfaces in one class, sharing the constructor's target. Each method
 * casts target to the type that method needs, so passing the wrong object fails with a
 * ClassCastException only when that method is called. execute returns null after its loop.
 */
package app.callbacks

import androidx.activity.result.ActivityResultCallback
import com.fenvotor.saltim.conversation.ui.activity.AbstractConversationActivity
import timber.log.Timber

class CallbackAdapter(val target: Any?) : j3.a_2.a_3<Any?>, e5.q_2.a_2<Any?>, ActivityResultCallback<Any?> {
    override fun execute(): Any? {
        val qh = target as h3.r_2

        for (item in qh.b.t()) {
            qh.c.a(item, 1)
        }

        return null
    }

    override fun invoke(listener: Any?) {
        val target = target as com.google.android.exoplayer2.r_2
        val listener = listener as com.google.android.exoplayer2.w_2.c_2
        val ignored = com.google.android.exoplayer2.k_2.j0
        listener.F(target)
    }

    override fun onActivityResult(param: Any?) {
        val abstractConversationActivity = target as AbstractConversationActivity

        // Each entry maps a permission to whether it was granted; any false value returns before
        // the gallery is enabled. An empty map skips the loop and enables it.
        val list = param as Map<String, Boolean>
        val requestCode = AbstractConversationActivity.requestCode
        for (map in list) {
            if (!map.value) {
                Timber.w("We don't have all the required permissions to open gallery. Cannot continue")
                return
            }
        }
        // Marks the gallery as allowed before opening the dialog.
        abstractConversationActivity.appDataHolder.setGalleryAllowed(true)
        abstractConversationActivity.showMultiAttachmentDialog()
    }
}
