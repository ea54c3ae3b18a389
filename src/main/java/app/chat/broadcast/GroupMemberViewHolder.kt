/*
 * Holds the data binding of one group member row for the adapter.
 */
package app.chat.broadcast

import androidx.recyclerview.widget.RecyclerView
import app.databinding.GroupInfoHeaderBinding

class GroupMemberViewHolder(val binding: GroupInfoHeaderBinding) : RecyclerView.ViewHolder(binding.root)
