/*
 * Concrete binding for the poor-network call layout: two video renderers, guidelines, an avatar,
 * call details and an included action-buttons layout. The public constructor walks the view tree
 * with mapBindings into a 31-slot array, and the private one casts the slots and links the
 * included binding. Changes are recorded as bits in dirtyFlags, and invalidateAll and setVariable
 * set bits and request a rebind. executeBindings later consumes those bits, forwards viewModel to
 * the included binding and runs that binding.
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
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.calls2.CallActionButtons;

import com.makeramen.roundedimageview.RoundedImageView;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import org.webrtc.SurfaceViewRenderer;

import fenvotor.com.saltim.R;

public final class CallWithPoorNetworkBinding extends CallStateBinding {

    @Nullable public static final ViewDataBinding.IncludedLayouts includedLayouts;
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is the root and slot 1 the
     * included layout, so view slots run from 2 to 30.
     */
    @Nullable public static final SparseIntArray viewIdMap;

    @Nullable public final CallActionButtonsBinding callActionButtons;

    /**
     * Bit 0x1 means viewModel changed and 0x2 means a full rebind. Starting at -1 sets every bit,
     * so the first pass counts everything as dirty.
     */
    public long dirtyFlags = -1;

    static {
        IncludedLayouts iL = new IncludedLayouts(31);
        includedLayouts = iL;
        // The root view, slot 0, contains one include, layout_call_action_buttons. Its binding is
        // stored in slot 1 and inflated from the matching layout resource.
        iL.setIncludes(
                0,
                new String[]{"layout_call_action_buttons"},
                new int[]{1},
                new int[]{R.layout.layout_call_action_buttons}
        );
        SparseIntArray viewsIntArray = new SparseIntArray();
        viewIdMap = viewsIntArray;
        viewsIntArray.put(R.id.bottom_video_view, 2);
        viewsIntArray.put(R.id.top_video_view, 3);
        viewsIntArray.put(R.id.center_guideline, 4);
        viewsIntArray.put(R.id.top_guideline, 5);
        viewsIntArray.put(R.id.bottom_guideline, 6);
        viewsIntArray.put(R.id.bottom_guideline_max, 7);
        viewsIntArray.put(R.id.start_guideline, 8);
        viewsIntArray.put(R.id.end_guideline, 9);
        viewsIntArray.put(R.id.two_way_placeholder, 10);
        viewsIntArray.put(R.id.called_user_avatar, 11);
        viewsIntArray.put(R.id.back_button, 12);
        viewsIntArray.put(R.id.info_button, 13);
        viewsIntArray.put(R.id.poor_network_details, 14);
        viewsIntArray.put(R.id.poor_network_title, 15);
        viewsIntArray.put(R.id.poor_network_message, 16);
        viewsIntArray.put(R.id.call_details, 17);
        viewsIntArray.put(R.id.call_type_icon, 18);
        viewsIntArray.put(R.id.call_status, 19);
        viewsIntArray.put(R.id.video_request, 20);
        viewsIntArray.put(R.id.caller_name, 21);
        viewsIntArray.put(R.id.video_request_cont_text, 22);
        viewsIntArray.put(R.id.call_duration, 23);
        viewsIntArray.put(R.id.tap_for_info, 24);
        viewsIntArray.put(R.id.conference_participants_list, 25);
        viewsIntArray.put(R.id.end_button, 26);
        viewsIntArray.put(R.id.answer_button, 27);
        viewsIntArray.put(R.id.guideline_buttons_top, 28);
        viewsIntArray.put(R.id.guideline_buttons_bottom, 29);
        viewsIntArray.put(R.id.guideline_action_buttons_end, 30);
    }

    public CallWithPoorNetworkBinding(
            @NonNull View root,
            @Nullable DataBindingComponent bindingComponent
    ) {
        this(
                bindingComponent,
                root,
                ViewDataBinding.mapBindings(
                        bindingComponent,
                        root,
                        31,
                        CallWithPoorNetworkBinding.includedLayouts,
                        CallWithPoorNetworkBinding.viewIdMap
                )
        );
    }

    private CallWithPoorNetworkBinding(
            DataBindingComponent bindingComponent,
            View root,
            Object[] bindings
    ) {
        super(bindingComponent, root, (ConstraintLayout) bindings[0]);

        // Type-checks the remaining bound views.
        ImageView answerButton = (ImageView) bindings[27];
        ImageButton backButton = (ImageButton) bindings[12];
        Guideline bottomGuideline = (Guideline) bindings[6];
        Guideline bottomGuidelineMax = (Guideline) bindings[7];
        SurfaceViewRenderer bottomVideoView = (SurfaceViewRenderer) bindings[2];
        ConstraintLayout callDetails = (ConstraintLayout) bindings[17];
        TextView callDuration = (TextView) bindings[23];
        TextView callStatus = (TextView) bindings[19];
        RoundedImageView callTypeIcon = (RoundedImageView) bindings[18];
        AvatarViewGroup calledUserAvatar = (AvatarViewGroup) bindings[11];
        TextView callerName = (TextView) bindings[21];
        Guideline centerGuideline = (Guideline) bindings[4];
        RecyclerView conferenceParticipantsList = (RecyclerView) bindings[25];
        ImageView endButton = (ImageView) bindings[26];
        Guideline endGuideline = (Guideline) bindings[9];
        Guideline guidelineActionButtonsEnd = (Guideline) bindings[30];
        Guideline guidelineButtonsBottom = (Guideline) bindings[29];
        Guideline guidelineButtonsTop = (Guideline) bindings[28];
        ImageButton infoButton = (ImageButton) bindings[13];
        LinearLayout poorNetworkDetails = (LinearLayout) bindings[14];
        TextView poorNetworkMessage = (TextView) bindings[16];
        TextView poorNetworkTitle = (TextView) bindings[15];
        Guideline startGuideline = (Guideline) bindings[8];
        TextView tapForInfo = (TextView) bindings[24];
        Guideline topGuideline = (Guideline) bindings[5];
        SurfaceViewRenderer topVideoView = (SurfaceViewRenderer) bindings[3];
        ConstraintLayout twoWayPlaceholder = (ConstraintLayout) bindings[10];
        TextView videoRequest = (TextView) bindings[20];
        TextView videoRequestContText = (TextView) bindings[22];

        this.callActionButtons = (CallActionButtonsBinding) bindings[1];
        // Registers the included binding as a child of this one, so the two are handled together.
        setContainedBinding(callActionButtons);
        // Clears the root layout's tag, then setRootTag attaches this binding to the root view so
        // the binding can be found from that view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Schedules the first full bind, which forwards the model and enables the included
        // buttons.
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        final long df;
        CallActionButtons viewModel;

        // Snapshot and clear the flags under the lock, so a change that arrives during the bind is
        // kept for the next pass instead of being lost.
        synchronized (this) {
            df = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        viewModel = this.viewModel;
        // Either bit passes the model down. After setVariable alone df is 1, so only the model is
        // forwarded. After invalidateAll df is 2, and 3 & 2 is nonzero, so the model is forwarded
        // and setEnabled(true) below also runs.
        if ((3 & df) != 0) {
            this.callActionButtons.setViewModel(viewModel);
        }
        if ((df & 2) != 0) {
            this.callActionButtons.setEnabled(true);
        }
        // Runs the included binding's pending work now, so its views match this binding's state at
        // the end of this pass.
        ViewDataBinding.executeBindingsOn(this.callActionButtons);
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) return true;
        }
        // Also reports work pending in the included binding, even when this binding's own flags
        // are clear.
        if (callActionButtons.hasPendingBindings()) return true;
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x2;
        }
        // Invalidates the included binding too, so both re-run all their bindings on the next
        // pass.
        callActionButtons.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // This binding tracks no observable fields, so no field change triggers a rebind.
        return false;
    }

    @Override
    public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The included binding gets the same lifecycle owner as this one.
        callActionButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 5 is handled: the model is stored, bit 0x1 is marked, listeners are
        // notified and a rebind is requested. The included binding then receives the model on the
        // next executeBindings. Any other id returns false to say it was not handled.
        if (5 == variableId) {
            this.viewModel = (CallActionButtons) variable;
            synchronized (this) {
                this.dirtyFlags |= 0x1;
            }
            notifyPropertyChanged(5);
            super.requestRebind();
            return true;
        }
        return false;
    }
}
