/*
 * Binds the in-call details screen and the call action buttons layout included in it. The
 * constructor finds every view by id or include slot, keeps only the root and the included binding
 * in fields, and invalidates both. After a full invalidation, each pass disables the action
 * buttons and then runs the included binding's own pending work. The child's lifecycle owner,
 * invalidation and pending state all pass through this parent. No variables are stored.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import fenvotor.com.saltim.R;

public final class CallDetailsBinding extends RootConstraintBinding2 {
    @Nullable
    public static final IncludedLayouts includedLayouts;
    @Nullable
    public static final SparseIntArray viewIdIndex;
    public long dirtyFlags;

    @Nullable
    public final CallActionButtonsBinding callActionButtons;

    static {
        // Twenty-four slots match the view array; the include entry puts the action buttons layout
        // in slot 1 under the root at slot 0.
        includedLayouts = new IncludedLayouts(24);
        includedLayouts.setIncludes(
                0,
                new String[]{"layout_call_action_buttons"},
                new int[]{1},
                new int[]{R.layout.layout_call_action_buttons});
        // Every id here maps to a slot from 2 to 23, leaving slots 0 and 1 for the root and the
        // included layout.
        viewIdIndex = new SparseIntArray();
        viewIdIndex.put(R.id.center_guideline, 2);
        viewIdIndex.put(R.id.top_guideline, 3);
        viewIdIndex.put(R.id.bottom_guideline, 4);
        viewIdIndex.put(R.id.bottom_guideline_max, 5);
        viewIdIndex.put(R.id.start_guideline, 6);
        viewIdIndex.put(R.id.end_guideline, 7);
        viewIdIndex.put(R.id.back_button, 8);
        viewIdIndex.put(R.id.poor_network_details, 9);
        viewIdIndex.put(R.id.poor_network_title, 10);
        viewIdIndex.put(R.id.poor_network_message, 11);
        viewIdIndex.put(R.id.call_details, 12);
        viewIdIndex.put(R.id.call_type_icon, 13);
        viewIdIndex.put(R.id.call_status, 14);
        viewIdIndex.put(R.id.caller_name, 15);
        viewIdIndex.put(R.id.call_duration, 16);
        viewIdIndex.put(R.id.tap_for_info, 17);
        viewIdIndex.put(R.id.conference_participants_list, 18);
        viewIdIndex.put(R.id.end_button, 19);
        viewIdIndex.put(R.id.answer_button, 20);
        viewIdIndex.put(R.id.guideline_buttons_top, 21);
        viewIdIndex.put(R.id.guideline_buttons_bottom, 22);
        viewIdIndex.put(R.id.guideline_action_buttons_end, 23);
    }

    public CallDetailsBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(root, bindingComponent, mapBindings(bindingComponent, root, 24, includedLayouts, viewIdIndex));
    }

    private CallDetailsBinding(View root, DataBindingComponent bindingComponent, Object[] objects) {
        super(bindingComponent, root, (ConstraintLayout) objects[0]);
        // Temporary; invalidateAll at the end of the constructor replaces it with 0x1.
        this.dirtyFlags = -1L;
        // Views of the layout that are not kept in fields; only their types are checked
        ImageView answerButton = (ImageView) objects[20];
        ImageButton backButton = (ImageButton) objects[8];
        Guideline bottomGuideline = (Guideline) objects[4];
        Guideline bottomGuidelineMax = (Guideline) objects[5];
        LinearLayout callDetails = (LinearLayout) objects[12];
        TextView callDuration = (TextView) objects[16];
        TextView callStatus = (TextView) objects[14];
        ImageView callTypeIcon = (ImageView) objects[13];
        TextView callerName = (TextView) objects[15];
        Guideline centerGuideline = (Guideline) objects[2];
        RecyclerView conferenceParticipantsList = (RecyclerView) objects[18];
        ImageView endButton = (ImageView) objects[19];
        Guideline endGuideline = (Guideline) objects[7];
        Guideline guidelineActionButtonsEnd = (Guideline) objects[23];
        Guideline guidelineButtonsBottom = (Guideline) objects[22];
        Guideline guidelineButtonsTop = (Guideline) objects[21];
        LinearLayout poorNetworkDetails = (LinearLayout) objects[9];
        TextView poorNetworkMessage = (TextView) objects[11];
        TextView poorNetworkTitle = (TextView) objects[10];
        Guideline startGuideline = (Guideline) objects[6];
        TextView tapForInfo = (TextView) objects[17];
        Guideline topGuideline = (Guideline) objects[3];
        // Must be assigned before invalidateAll below, which calls into it. setContainedBinding
        // registers it as a child of this binding.
        this.callActionButtons = (CallActionButtonsBinding) objects[1];
        this.setContainedBinding(this.callActionButtons);
        ((ConstraintLayout) objects[0]).setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Bit 0x1 is only set by invalidateAll, so the buttons are disabled on the first pass and
        // after each full invalidation, not on other rebinds.
        if ((dirtyFlags & 0x1L) != 0x0L) this.callActionButtons.setEnabled(Boolean.FALSE);
        // Runs regardless of this binding's bits, so the child's own pending changes are applied
        // in the same pass.
        executeBindingsOn(this.callActionButtons);
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // Pending work in either this binding or the included one counts, so a change made
            // only on the action buttons still reports true.
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }
        if (this.callActionButtons.hasPendingBindings()) return true;
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1L;
        }
        // Invalidating the child too makes the next pass rebind everything in it, not just this
        // binding's bit.
        this.callActionButtons.invalidateAll();
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }

    @Override
    public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // Forwarded so the included layout observes with the same lifecycle owner as this one.
        super.setLifecycleOwner(lifecycleOwner);
        this.callActionButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean setVariable(final int n, @Nullable final Object o) {
        return true;
    }
}
