/*
 * Tells DiffUtil how two lists of JID strings differ: it reads both sizes, then compares strings
 * by position to find added, removed or moved entries.
 */
package app.chat.broadcast

import androidx.recyclerview.widget.DiffUtil

class JidDiffCallback(
    private val oldJids: List<String>,
    private val newJids: List<String>
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is string equality, so a matched pair never counts as changed content either.
        return oldJids[oldItemPosition] == newJids[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Items are considered to have the same content if their JIDs are identical.
        return oldJids[oldItemPosition] == newJids[newItemPosition]
    }

    override fun getOldListSize(): Int {
        return oldJids.size
    }

    override fun getNewListSize(): Int {
        return newJids.size
    }
}
