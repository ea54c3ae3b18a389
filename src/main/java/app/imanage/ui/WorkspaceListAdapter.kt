/*
 * Shows a list of workspaces as rows that each display the workspace name. Tapping a row passes
 * its workspace to onItemClick. It reuses the folder row layout and the folder view holder under a
 * local alias.
 */
package app.imanage.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenvotor.saltim.imanage.network.entities.Workspace
import app.databinding.SimpleTitleBinding
import fenvotor.com.saltim.R
import viewholder.FolderViewHolder as WorkspaceViewHolder

class WorkspaceListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<Workspace>()

    var onItemClick: (Workspace) -> Unit = {}

    /**
     * Replaces the whole list and redraws every row, with no per-item change animations.
     */
    fun setWorkspaces(ws: List<Workspace>) {
        items.clear()
        items.addAll(ws)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        val h = holder as WorkspaceViewHolder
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

        return WorkspaceViewHolder(b)
    }
}
