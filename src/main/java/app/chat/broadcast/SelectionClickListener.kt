/*
 * Each tap toggles the holder's jid in the adapter's shared selection set, notifies the selection
 * listener if one is set, and then redraws every row.
 */
package app.chat.broadcast

import android.view.View

class SelectionClickListener(
    private val owner: ChatAdapter,
    private val holder: ChatAdapter.ChatViewHolder
) : View.OnClickListener {
    override fun onClick(view: View?) {
        with(owner) {
            if (selectedContacts.contains(holder.jid)) {
                selectedContacts.remove(holder.jid)
            } else {
                selectedContacts.add(holder.jid)
            }
            contactSelectionListener?.onContactSelectionChanged()

            notifyDataSetChanged()
        }
    }
}
