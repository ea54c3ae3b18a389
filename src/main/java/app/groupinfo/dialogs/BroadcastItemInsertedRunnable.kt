/*
 * Tells the broadcast activity's adapter that one item was inserted, and smoothly scrolls the list
 * to it only when it lands right after lastPosition.
 */
package app.groupinfo.dialogs

import com.fenvotor.saltim.ui.activities.BroadcastChannelActivity

/**
 * Publish item-inserted notification to the RecyclerView.
 */
class BroadcastItemInsertedRunnable(private val activity: BroadcastChannelActivity, private val insertedPosition: Int, private val lastPosition: Int) : Runnable {

    override fun run() {
        activity.adapter.notifyItemInserted(insertedPosition)
        // For example, lastPosition 4 with insertedPosition 5 scrolls, while insertedPosition 3
        // does not.
        if (lastPosition == insertedPosition - 1) {
            activity.binding.broadcastRecycler.smoothScrollToPosition(insertedPosition)
        }
    }
}
