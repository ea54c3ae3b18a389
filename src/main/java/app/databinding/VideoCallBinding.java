/*
 * Concrete binding for the video call layout: two video renderers, guidelines, call detail texts,
 * an end button and an included action-buttons layout. The public constructor maps the view tree
 * into a 19-slot array, and the private one casts the slots and links the included binding. It has
 * no bindable model. Its single dirty bit is set by invalidateAll, and executeBindings uses that
 * bit to disable the included buttons before running their bindings.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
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

import com.makeramen.roundedimageview.RoundedImageView;

import org.webrtc.SurfaceViewRenderer;

import fenvotor.com.saltim.R;

public final class VideoCallBinding extends BaseCallBinding {

    @Nullable public static final ViewDataBinding.IncludedLayouts includedLayouts;
    /**
     * Slot 0 is the root and slot 1 the included layout, so the view ids here fill slots 2 to 18.
     */
    @Nullable public static final SparseIntArray viewIdMap;

    @Nullable public final CallActionButtonsBinding callActionButtons;

    /**
     * Only bit 0x1 is used, and it means a full rebind. The initial -1 makes the first
     * executeBindings treat everything as dirty.
     */
    public long dirtyFlags = -1;

    static {
        IncludedLayouts iL = new IncludedLayouts(19);
        includedLayouts = iL;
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
        viewsIntArray.put(R.id.top_guideline, 4);
        viewsIntArray.put(R.id.bottom_guideline, 5);
        viewsIntArray.put(R.id.bottom_guideline_max, 6);
        viewsIntArray.put(R.id.start_guideline, 7);
        viewsIntArray.put(R.id.end_guideline, 8);
        viewsIntArray.put(R.id.call_details, 9);
        viewsIntArray.put(R.id.call_type_icon, 10);
        viewsIntArray.put(R.id.call_status, 11);
        viewsIntArray.put(R.id.caller_name, 12);
        viewsIntArray.put(R.id.call_duration, 13);
        viewsIntArray.put(R.id.tap_for_info, 14);
        viewsIntArray.put(R.id.end_button, 15);
        viewsIntArray.put(R.id.guideline_buttons_top, 16);
        viewsIntArray.put(R.id.guideline_buttons_bottom, 17);
        viewsIntArray.put(R.id.guideline_action_buttons_end, 18);
    }

    public VideoCallBinding(
            @NonNull View root,
            @Nullable DataBindingComponent bindingComponent
    ) {
        this(
                bindingComponent,
                root,
                ViewDataBinding.mapBindings(
                        bindingComponent,
                        root,
                        19,
                        includedLayouts,
                        viewIdMap
                )
        );
    }

    private VideoCallBinding(
            DataBindingComponent bindingComponent,
            View root,
            Object[] bindings
    ) {
        super(bindingComponent, root, (ConstraintLayout) bindings[0]);

        // Type-checks the remaining bound views.
        Guideline bottomGuideline = (Guideline) bindings[5];
        Guideline bottomGuidelineMax = (Guideline) bindings[6];
        SurfaceViewRenderer bottomVideoView = (SurfaceViewRenderer) bindings[2];
        // In this layout call_details is a LinearLayout, unlike the ConstraintLayout with the same
        // id in the poor-network binding.
        LinearLayout callDetails = (LinearLayout) bindings[9];
        TextView callDuration = (TextView) bindings[13];
        TextView callStatus = (TextView) bindings[11];
        RoundedImageView callTypeIcon = (RoundedImageView) bindings[10];
        TextView callerName = (TextView) bindings[12];
        ImageView endButton = (ImageView) bindings[15];
        Guideline endGuideline = (Guideline) bindings[8];
        Guideline guidelineActionButtonsEnd = (Guideline) bindings[18];
        Guideline guidelineButtonsBottom = (Guideline) bindings[17];
        Guideline guidelineButtonsTop = (Guideline) bindings[16];
        Guideline startGuideline = (Guideline) bindings[7];
        TextView tapForInfo = (TextView) bindings[14];
        Guideline topGuideline = (Guideline) bindings[4];
        SurfaceViewRenderer topVideoView = (SurfaceViewRenderer) bindings[3];

        this.callActionButtons = (CallActionButtonsBinding) bindings[1];
        setContainedBinding(callActionButtons);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Schedules the first bind, which disables the included buttons.
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        final long df;
        // Reads and clears the flags together under the lock, so an invalidation during the bind
        // waits for the next pass.
        synchronized (this) {
            df = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The bit comes from invalidateAll or the initial -1. So the buttons are disabled on the
        // first bind and after each full invalidation.
        if ((df & 1) != 0) {
            this.callActionButtons.setEnabled(false);
        }
        // Runs the included binding's pending work in the same pass.
        ViewDataBinding.executeBindingsOn(this.callActionButtons);
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0L) return true;
        }
        if (callActionButtons.hasPendingBindings()) return true;
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1;
        }
        // Also invalidates the included binding, so its bindings re-run as well.
        callActionButtons.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so nothing here triggers a rebind.
        return false;
    }

    @Override
    public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the lifecycle owner on to the included binding.
        callActionButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is reported as handled, but nothing is stored and no rebind is
        // requested, so setting a variable leaves the views as they are.
        return true;
    }
}
