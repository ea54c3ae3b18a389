package viewholder

import androidx.recyclerview.widget.RecyclerView
import app.databinding.SimpleTitleBinding

/**
 * Row of a workspace or folder list of the document-management service.
 */
class FolderViewHolder(val binding: SimpleTitleBinding) : RecyclerView.ViewHolder(binding.root)
