package app.chat.broadcast

import android.view.View

class SelectionClickListener(
    private val owner: ChatAdapter,
    private val holder: ChatAdapter.ContactViewHolder
) : View.OnClickListener {
    /**
     * Toggles this row's jid in the shared selection, notifies the listener, then redraws every
     * row.
     */
    override fun onClick(view: View?) {
        with(owner) {
            if (selectedJids.contains(holder.jid)) {
                selectedJids.remove(holder.jid)
            } else {
                selectedJids.add(holder.jid)
            }
            selectionListener?.onSelectionChanged()

            notifyDataSetChanged()
        }
    }
}
