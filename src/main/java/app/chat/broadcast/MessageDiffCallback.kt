/*
 * Lets DiffUtil compare two lists that may mix Message2 items with pairs whose second value is a
 * ByteArray. Identity and content checks use the same rule: messages match through areTheSame,
 * pairs match when their first values are equal and their bytes have the same contents, and
 * anything else, including a message against a pair, never matches, so DiffUtil treats that
 * position as a removal plus an insertion.
 */
package app.chat.broadcast

import androidx.recyclerview.widget.DiffUtil
import com.fenvotor.saltim.db.Message2
import timber.log.Timber

class MessageDiffCallback(
        private val oldList: List<Any>,
        private val newList: List<Any>
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return if (oldItem is Message2 && newItem is Message2) {
            Timber.d("Messages the same? ${oldItem.areTheSame(newItem)}")
            oldItem.areTheSame(newItem)
        } else if (oldItem is Pair<*, *> && newItem is Pair<*, *>) {
            val oldPair: Pair<*, *> = oldItem
            // Each pair's second value must be a ByteArray, or this cast throws
            // ClassCastException.
            val oldBytes = oldPair.second as ByteArray
            val newPair: Pair<*, *> = newItem
            val newBytes = newPair.second as ByteArray

            Timber.d("Pair the same? ${oldPair.first} == ${newPair.first} --> ${oldPair.first == newPair.first} " +
                    "&& ${oldBytes}.contentEquals(${newBytes}) --> ${oldBytes.contentEquals(newBytes)}")

            // contentEquals compares the bytes themselves; == on arrays compares only references,
            // so two equal copies would never match.
            oldPair.first == newPair.first && oldBytes.contentEquals(newBytes)
        } else {
            false
        }
    }

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * This repeats the identity rule, so it gives the same answer as areItemsTheSame for the same
     * pair of positions.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        return if (oldItem is Message2 && newItem is Message2) {
            Timber.d("Messages the same? ${oldItem.areTheSame(newItem)}")
            oldItem.areTheSame(newItem)
        } else if (oldItem is Pair<*, *> && newItem is Pair<*, *>) {
            val oldPair: Pair<*, *> = oldItem
            val oldBytes = oldPair.second as ByteArray
            val newPair: Pair<*, *> = newItem
            val newBytes = newPair.second as ByteArray

            Timber.d("Pair the same? ${oldPair.first} == ${newPair.first} --> ${oldPair.first == newPair.first} " +
                    "&& ${oldBytes}.contentEquals(${newBytes}) --> ${oldBytes.contentEquals(newBytes)}")

            oldPair.first == newPair.first && oldBytes.contentEquals(newBytes)
        } else {
            false
        }
    }
}
