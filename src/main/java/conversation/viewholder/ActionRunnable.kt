package conversation.viewholder

import android.view.View

// Kind 0 shows the video preview of a holder; any other kind re-enables a view
class ActionRunnable(
    val target: Any,
    val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // A target that does not match its kind throws ClassCastException here.
                val holder = target as VideoMessageViewHolder
                holder.showVideoPreview()
            }

            else -> {
                val view = target as View
                view.isEnabled = true
            }
        }
    }
}
