/*
 * Binds a list of Circle records into card rows through data binding, with one layout and one view
 * holder type for every row.
 */
package app.chat.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.db.Circle
import fenvotor.com.saltim.R

class CircleListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so the count is zero until it is assigned; reassigning it does not notify the
     * adapter.
     */
    var circles: List<Circle> = arrayListOf()

    override fun getItemCount() = circles.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val vh = holder as CircleViewHolder
        val circle = circles[pos]
        val binding = vh.binding
        binding.setVariable(13, circle)
        // Applies the new circle right away rather than on the next frame, before the recycled row
        // is drawn.
        binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): RecyclerView.ViewHolder {
        val binding: ViewDataBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.row_circle_card, parent, false)
        return CircleViewHolder(binding)
    }

    class CircleViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
