/*
 * Binds one group member row to a GroupMember and a participants adapter callback. A bit mask
 * records what changed: bit 1 for the contact, bit 2 for the callback and bit 4 for a full
 * invalidation. executeBindings acts on the masks 5 and 4. Mask 5 pushes the member's admin-badge
 * visibility and display name into the views, and mask 4 attaches the click handler to the root
 * layout. showParticipantOptions uses the callback's activity to look up the contact and the
 * group. From them it builds a list of permitted actions and shows it in a titled dialog.
 */
package app.databinding

import android.util.SparseIntArray
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import app.binding.support.BindingClickHandler
import com.fenvotor.saltim.db.GroupMember
import com.fenvotor.saltim.ui.activities.GroupInfoActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import app.groupinfo.dialogs.GroupMemberDialogListener
import fenvotor.com.saltim.R
import timber.log.Timber

/**
 * Slot 0 of the mapped bindings becomes the root layout, slot 1 the subtitle, slot 2 the title and
 * slot 3 the avatar. viewIdToIndex supplies only the avatar's slot.
 */
class GroupMemberBinding private constructor(bindingComponent: DataBindingComponent?, rootView: View, bindings: Array<Any>) :
        GroupInfoHeaderBinding(bindingComponent, rootView, bindings[2] as SaltTextView, bindings[3] as AvatarViewGroup, bindings[1] as SaltTextView), BindingClickHandler.BindingClickCallback {
    var dirtyFlags: Long = -1
    val rootLayout: ConstraintLayout
    /**
     * Declared before the init block, so Kotlin initializes it first and it is ready when
     * invalidateAll schedules the first pass.
     */
    val clickListener = BindingClickHandler(this)

    /**
     * Returns silently without a callback, and for the user's own entry no dialog is shown at all.
     * A null contact with a callback set makes the !! throw.
     */
    override fun showParticipantOptions() {
        val member = contact
        val callback = groupInfo
        if (callback != null) {
            Timber.d("groupMember long-clicked: " + member!!.displayName)
            val activity = callback.activity
            val contactEntity = activity.contactRepository.findContactByJid(member.jid)
            // A member with no stored contact counts as not hidden, but the next check still needs
            // a contact.
            val hidden = if (contactEntity != null) contactEntity.hidden else false
            if (!member.isMe) {
                val options = ArrayList<String>()
                // View, message and call appear only for a known, visible contact. Message and
                // call also need both the contact's capability and the matching preference.
                if (contactEntity != null && !hidden) {
                    options.add(activity.getString(R.string.group_info_view))
                    if (contactEntity.hasMessagesCapability() && activity.preferences.isMessagesEnabled()) {
                        options.add(activity.getString(R.string.group_info_message))
                    }
                    if (contactEntity.hasCallsCapability() && activity.preferences.isCallsEnabled()) {
                        options.add(activity.getString(R.string.group_info_call))
                    }
                }
                val group = activity.groupRepository.findGroup(member.group_jid)
                // Management actions need an existing, non-disbanded group where the user is admin
                // and messages are enabled. For example, an admin member in a restricted session
                // gets only "remove".
                if (group != null && !group.disbanded) {
                    // Only group admins may manage members
                    if (group.admin && activity.preferences.isMessagesEnabled()) {
                        options.add(activity.getString(R.string.group_info_remove))
                        if (!member.admin) {
                            options.add(activity.getString(R.string.group_info_make_admin))
                        } else if (!activity.sessionStore.isRestricted()) {
                            options.add(activity.getString(R.string.group_info_remove_admin))
                        }
                    }
                }
                // The dialog can open with an empty list, for example when the contact is unknown
                // and the user is not an admin.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(member.displayName)
                val items = options.toTypedArray()
                // The listener receives the same label list, so it can tell which action a tapped
                // position stands for.
                builder.setItems(items, GroupMemberDialogListener(options, callback.activity, member, contactEntity, group))
                builder.show()
            }
        }
    }

    override fun setGroupInfo(groupInfo: GroupInfoActivity.ParticipantsAdapterCallback?) {
        this.mGroupInfo = groupInfo
        synchronized(this) {
            dirtyFlags = dirtyFlags or 2L
        }
        notifyPropertyChanged(7)
        super.requestRebind()
    }

    override fun setContact(contact: GroupMember?) {
        this.mContact = contact
        synchronized(this) {
            dirtyFlags = dirtyFlags or 1L
        }
        notifyPropertyChanged(13)
        super.requestRebind()
    }

    override fun executeBindings() {
        var dirtyFlags: Long = 0
        synchronized(this) {
            dirtyFlags = this.dirtyFlags
            this.dirtyFlags = 0
        }
        val groupMember = contact
        var textViewAdminAndroidViewViewGONE = 0
        var groupMemberDisplayName: String? = null
        // Mask 5 covers a contact change (1) and a full invalidation (4). For example, after
        // setContact alone, 1 AND 5 is nonzero, so the text updates, while 1 AND 4 is zero, so the
        // listener is not reattached.
        if (dirtyFlags and 5L != 0L && groupMember != null) {
            textViewAdminAndroidViewViewGONE = groupMember.adminVisibility
            groupMemberDisplayName = groupMember.displayName
        }
        if (dirtyFlags and 5L != 0L) {
            // With a null contact, visibility falls back to 0, which is View.VISIBLE, and the
            // subtitle text is set to null.
            titleText.visibility = textViewAdminAndroidViewViewGONE
            TextViewBindingAdapter.setText(subtitleText, groupMemberDisplayName)
        }
        if (dirtyFlags and 4L != 0L) {
            rootLayout.setOnClickListener(clickListener)
        }
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            return if (dirtyFlags != 0L) {
                true
            } else false
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            // Replaces any pending bits with the invalidation bit alone.
            dirtyFlags = 4
        }
        requestRebind()
    }

    // Binding variable ids: 13 = contact, 7 = groupInfo
    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // Returns false for ids other than 13 and 7. Each known id goes through its setter, so it
        // sets its dirty bit and notifies.
        var variableSet = true
        if (13 == variableId) {
            setContact(variable as GroupMember?)
        } else if (7 == variableId) {
            setGroupInfo(variable as GroupInfoActivity.ParticipantsAdapterCallback?)
        } else {
            variableSet = false
        }
        return variableSet
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        return false
    }

    companion object {
        val viewIdToIndex = SparseIntArray()

        init {
            viewIdToIndex.put(R.id.avatar, 3)
        }
    }

    init {
        // Tags are cleared once the views have been mapped into slots. setRootTag then links this
        // binding to the root view.
        titleText.tag = null
        rootLayout = bindings[0] as ConstraintLayout
        rootLayout.tag = null
        subtitleText.tag = null
        setRootTag(rootView)
        invalidateAll()
    }

    constructor(rootView: View, bindingComponent: DataBindingComponent?) : this(bindingComponent, rootView, ViewDataBinding.mapBindings(bindingComponent, rootView, 4, null, viewIdToIndex))
}
