/*
 * Binds one conference participant row to a CallParticipant and a CallDetailViewModel. Changes are
 * tracked in a dirty-flag bit mask: bit 1 for the call entry, bit 2 for the view model and bit 4
 * for a full invalidation. Each setter sets its bit and requests a rebind. executeBindings then
 * reads and clears the mask, and only bit 4 has an effect: it attaches the click handler to the
 * details layout. The click handler is built with this binding as its callback.
 * showParticipantOptions looks up the participant's contact and shows a dialog of profile,
 * message, voice call and, optionally, video call actions.
 */
package app.databinding

import android.app.AlertDialog
import android.util.SparseIntArray
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import app.binding.support.BindingClickHandler
import com.fenvotor.saltim.PrefsHelper
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity.CallDetailViewModel
import com.fenvotor.saltim.db.CallParticipant
import com.fenvotor.saltim.ui.custom.AvatarViewGroup
import com.fenvotor.saltim.ui.custom.SaltTextView
import dialogs.ParticipantDialogListener
import fenvotor.com.saltim.R

/**
 * The bindings array comes from mapBindings with viewIdToIndex, so slot 1 holds the avatar view
 * and slot 2 the participant name view. Slot 0 is cast to the ConstraintLayout used as the details
 * layout.
 */
class ConferenceParticipantBinding private constructor(bindingComponent: DataBindingComponent?,
                                                       root: View, bindings: Array<Any>):
        CallDetailHeaderBinding(bindingComponent, root,
                bindings[1] as AvatarViewGroup,
                bindings[0] as ConstraintLayout,
                bindings[2] as SaltTextView), BindingClickHandler.BindingClickCallback {
    /**
     * Starts with every bit set, but init overwrites it through invalidateAll, so the first pass
     * sees only bit 4.
     */
    var dirtyFlags = -1L
    val clickListener: BindingClickHandler

    init {
        detailsLayout.tag = null
        setRootTag(root)
        // The listener must exist before the first executeBindings, which invalidateAll schedules
        // on the next line.
        clickListener = BindingClickHandler(this)
        invalidateAll()
    }

    override fun setCallEntry(callEntry: CallParticipant?) {
        this.mCallEntry = callEntry
        synchronized(this) {
            // Bit 1 marks the call entry as changed, but executeBindings reads only bit 4, so this
            // just schedules a pass.
            dirtyFlags = dirtyFlags or 1L
        }
        notifyPropertyChanged(13)
        super.requestRebind()
    }

    /**
     * Does nothing when the view model is null or no contact matches the jid. If a view model is
     * set while the call entry is null, the !! throws.
     */
    override fun showParticipantOptions() {
        val contact = callEntry
        val viewModel = callViewModel

        if (viewModel != null) {
            viewModel.contactRepository.findContactByJid(contact!!.jid)?.also { found ->
                val videoEnabled = PrefsHelper.getBoolean("video_enabled", false)
                val videoServerEnabled = PrefsHelper.getBoolean("video_enabled_server", false)
                // Either preference being true is enough, and both default to false, so the video
                // item is hidden unless one is set.
                val showVideoOption = videoEnabled || videoServerEnabled
                val context = viewModel.context
                // With video on the dialog has four items, otherwise three. setItems reports the
                // tapped position, so the listener sees indexes in exactly this order.
                val dialogOptions = if (showVideoOption) {
                    arrayOf(
                            viewModel.getProfileLabel(found),
                            viewModel.getMessageLabel(found),
                            viewModel.getVoiceCallLabel(found),
                            context.getString(R.string.video) + " " + context.getString(R.string.group_info_call) + " " + found.name
                    )
                } else {
                    arrayOf(
                            viewModel.getProfileLabel(found),
                            viewModel.getMessageLabel(found),
                            viewModel.getVoiceCallLabel(found)
                    )
                }
                val builder = AlertDialog.Builder(context, R.style.CustomAppCompatAlertDialog)
                builder.setItems(dialogOptions, ParticipantDialogListener(viewModel, found))
                builder.show()
            }
        }
    }

    override fun executeBindings() {
        var dirtyFlags: Long
        // Reads and clears the mask in one locked step, so any bit set by another thread during
        // this pass survives for the next one.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags
            this.dirtyFlags = 0
        }
        // Only a full invalidation re-attaches the click listener. Changes to the call entry or
        // view model alone leave it untouched.
        if (dirtyFlags and 4L != 0L) {
            detailsLayout.setOnClickListener(clickListener)
        }
    }

    // Binding variable ids: 13 = callEntry, 7 = callViewModel
    override fun setVariable(variableIndex: Int, value: Any?): Boolean {
        // Returns true only for ids 13 and 7. Unlike the call entry, the view model is assigned
        // directly and its bit 2 is set here.
        var isBound = false
        if (13 == variableIndex) {
            setCallEntry(value as CallParticipant?)
            isBound = true
        } else if (7 == variableIndex) {
            callViewModel = value as CallDetailViewModel?
            synchronized(this) {
                dirtyFlags = dirtyFlags or 2L
            }
            notifyPropertyChanged(7)
            super.requestRebind()
            isBound = true
        }
        return isBound
    }

    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        return false
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            // Pending whenever any bit remains, including bits that executeBindings never acts on.
            return if (dirtyFlags != 0L) true else false
        }
    }

    override fun invalidateAll() {
        synchronized(this) {
            // Replaces the mask instead of OR-ing into it, so earlier bits 1 and 2 are dropped.
            dirtyFlags = 4L
        }
        requestRebind()
    }

    companion object {
        /**
         * Maps view ids to binding slots. mapBindings is asked for four slots, 0 through 3.
         */
        val viewIdToIndex = SparseIntArray()
        init {
            viewIdToIndex.put(R.id.avatar, 1)
            viewIdToIndex.put(R.id.participant_name, 2)
            viewIdToIndex.put(R.id.remove_member, 3)
        }
    }

    constructor(root: View, bindingComponent: DataBindingComponent?) :
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, viewIdToIndex))
}
