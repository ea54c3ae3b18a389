/*
 * Tells RecyclerView's DiffUtil how two snapshots of a message list differ. Rows are matched by
 * correlation_id, six fields decide whether a matched row changed, and for a changed row a payload
 * picks the partial rebind.
 */
package messages

import androidx.recyclerview.widget.DiffUtil
import app.chat2.ChatHelpers.isBefore
import com.fenvotor.saltim.db.Message2

internal class MessageDiffCallback(
    private val oldList: List<Message2>,
    private val newList: List<Message2>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        // Matching on correlation_id alone keeps a row in place when its body or times change, so
        // the row is rebound rather than removed and reinserted.
        return oldList[oldItemPosition].correlation_id == newList[newItemPosition].correlation_id
    }

    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        return (
            oldList[oldItemPosition].body == newList[newItemPosition].body &&
                oldList[oldItemPosition].attachment_id == newList[newItemPosition].attachment_id &&
                oldList[oldItemPosition].sent_time == newList[newItemPosition].sent_time &&
                oldList[oldItemPosition].delivered_time == newList[newItemPosition].delivered_time &&
                oldList[oldItemPosition].read_time == newList[newItemPosition].read_time &&
                oldList[oldItemPosition].encoding_time == newList[newItemPosition].encoding_time
            )
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // DiffUtil calls this only for matched rows whose contents differ. If any of the read,
        // delivered or sent times is unchanged, READ_STATUS is returned; for example, when only
        // read_time changed.
        if (oldItem.read_time != newItem.read_time &&
            oldItem.delivered_time != newItem.delivered_time &&
            oldItem.sent_time != newItem.sent_time
        ) {
            if (oldItem.editedTime == null && newItem.editedTime != null ||
                (oldItem.editedTime != null && newItem.editedTime != null && isBefore(oldItem.editedTime, newItem.editedTime))
            ) {
                // Edit
                return MessageAdapterItemKind.MESSAGE_EDIT
            }
        } else {
            return MessageAdapterItemKind.READ_STATUS
        }

        // All three times differ but there is no newer edit time, so the default payload, null,
        // asks for a full rebind.
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
