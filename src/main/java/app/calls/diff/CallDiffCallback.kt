/*
 * Tells RecyclerView's DiffUtil which call-log rows match between an old snapshot and a new list,
 * and whether a matched row must be redrawn. Rows are matched on call_id alone, while contents
 * compare every listed field plus the contact each side resolves to.
 */
package app.calls.diff

import androidx.recyclerview.widget.DiffUtil
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.db.Call

class CallDiffCallback(
    private val oldList: List<Call>,
    private val newList: ArrayList<Call>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(i: Int, j: Int): Boolean {
        // Identity is call_id only, so a call whose other fields change is reported as changed
        // rather than removed and re-added.
        return oldList[i].call_id == newList[j].call_id
    }

    override fun areContentsTheSame(i: Int, j: Int): Boolean {
        val oldCall = oldList[i]
        val newCall = newList[j]

        // Both contacts are looked up on every comparison, so a contact edited in the repository
        // marks the row changed even when all call fields are equal.
        var areTheSame =
                oldCall.conference == newCall.conference &&
                oldCall.hasBeenViewed == newCall.hasBeenViewed &&
                oldCall.incoming == newCall.incoming &&
                oldCall.missed == newCall.missed &&
                oldCall.call_id == newCall.call_id &&
                SaltIMApplication.getInstance().contactRepository.findContactByJid(oldCall.contact_jid) ==
                    SaltIMApplication.getInstance().contactRepository.findContactByJid(newCall.contact_jid) &&
                oldCall.contact_id == newCall.contact_id &&
                oldCall.contact_jid == newCall.contact_jid &&
                oldCall.date == newCall.date &&
                oldCall.duration == newCall.duration &&
                oldCall.getType() == newCall.getType()

        return areTheSame
    }
}
