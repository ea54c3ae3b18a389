/*
 * Binds a list of Call records into recent-call rows through data binding, and hands each row the
 * activity's listener once, when the row is created.
 */
package app.chat.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.Call
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import fenvotor.com.saltim.R

class CallListAdapter(private val listener: ContactInfoActivity.AdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var calls: List<Call>? = null

    /**
     * calls must be assigned before the list is laid out, because a null list throws here.
     * Assigning it does not notify the adapter.
     */
    override fun getItemCount(): Int {
        return calls!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val vh = holder as CallViewHolder
        val call = calls!![pos]
        val binding = vh.binding
        binding.setVariable(13, call)
        binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): RecyclerView.ViewHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            R.layout.card_row_recent_call_detailed, parent, false
        )

        // The listener is set only at creation because it is the same for every row; each bind
        // then swaps in just the call.
        binding.setVariable(7, listener)

        return CallViewHolder(binding)
    }

    class CallViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
