/*
 * Shows group members as data-bound rows, each wired to the same participants callback that is set
 * once when the row is created. The members list is replaced by assignment and the adapter does
 * not notify itself, so callers must notify it after setting the list.
 */
package app.chat.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.GroupInfoHeaderBinding
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import fenvotor.com.saltim.R

class GroupMembersAdapter(
        private val callback: GroupInfoActivity.ParticipantsAdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var members: List<GroupMember> = arrayListOf()

    override fun getItemCount() = members.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            (holder as GroupMemberViewHolder).run {
                val data = members[position]
                binding.let {
                    it.contact = data

                    // Rows for the current user call refreshAvatar() rather than loading the
                    // avatar from the member.
                    if (!data.isMe) {
                        it.avatarGroup.loadGroupMember(data)
                    } else {
                        it.avatarGroup.refreshAvatar()
                    }

                    // Applies the bindings now so a recycled row does not briefly show the
                    // previous member.
                    it.executePendingBindings()
                }
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding: GroupInfoHeaderBinding = DataBindingUtil.inflate(inflater, R.layout.row_group_member_participant, parent, false)
        binding.groupInfo = callback
        return GroupMemberViewHolder(binding)
    }
}
