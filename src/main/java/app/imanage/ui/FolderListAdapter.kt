/*
 * Shows a list of folders as rows that each display the folder name. Tapping a row passes its
 * folder to onItemClick.
 */
package app.imanage.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.imanage.network.entities.FoldersData
import app.databinding.SimpleTitleBinding
import fenvotor.com.saltim.R
import viewholder.FolderViewHolder

class FolderListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<FoldersData>()

    var onItemClick: (FoldersData) -> Unit = {}

    /**
     * Replaces the whole list and redraws every row, with no per-item change animations.
     */
    fun setFolders(folders: List<FoldersData>) {
        items.clear()
        items.addAll(folders)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only FolderViewHolder.
        val h = holder as FolderViewHolder
        val item = items[position]
        // The callback is captured at bind time, so changing onItemClick later affects only rows
        // bound after the change.
        val onClick = onItemClick
        val binding = h.binding
        binding.nameText.text = item.name
        binding.rowLayout.setOnClickListener { onClick(item) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val b = DataBindingUtil.inflate<SimpleTitleBinding>(
            LayoutInflater.from(parent.context),
            R.layout.row_imanage_directory,
            parent,
            false
        )

        return FolderViewHolder(b)
    }
}
