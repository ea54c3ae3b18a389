/*
 * Binds a call screen whose only bound content is an included action-button layout. The
 * constructor maps 20 slots, takes the included CallActionButtonsBinding from slot 1 and links it
 * as a contained binding. From then on invalidateAll, hasPendingBindings, setLifecycleOwner and
 * executeBindings each also reach that child, so parent and child rebind together. The only value
 * it sets is enabled = false on the child, applied on each full invalidation.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import fenvotor.com.saltim.R;

public final class CallBinding extends RootConstraintBinding {
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;

    static {
        // Slot 0, the root, includes layout_call_action_buttons, and that layout's binding is
        // placed in slot 1; the other views take slots 2 to 19 by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(0,
                new String[]{"layout_call_action_buttons"},
                new int[]{1},
                new int[]{R.layout.layout_call_action_buttons});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bottom_video_view, 2);
        sViewsWithIds.put(R.id.top_video_view, 3);
        sViewsWithIds.put(R.id.top_guideline, 4);
        sViewsWithIds.put(R.id.bottom_guideline, 5);
        sViewsWithIds.put(R.id.bottom_guideline_max, 6);
        sViewsWithIds.put(R.id.start_guideline, 7);
        sViewsWithIds.put(R.id.end_guideline, 8);
        sViewsWithIds.put(R.id.call_details, 9);
        sViewsWithIds.put(R.id.call_type_icon, 10);
        sViewsWithIds.put(R.id.call_status, 11);
        sViewsWithIds.put(R.id.caller_name, 12);
        sViewsWithIds.put(R.id.call_duration, 13);
        sViewsWithIds.put(R.id.tap_for_info, 14);
        sViewsWithIds.put(R.id.answer_button, 15);
        sViewsWithIds.put(R.id.end_button, 16);
        sViewsWithIds.put(R.id.guideline_buttons_top, 17);
        sViewsWithIds.put(R.id.guideline_buttons_bottom, 18);
        sViewsWithIds.put(R.id.guideline_action_buttons_end, 19);
    }

    @Nullable
    public final CallActionButtonsBinding callActionButtons;

    public CallBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private CallBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
                , (ConstraintLayout) bindings[0]
        );
        this.callActionButtons = (CallActionButtonsBinding) bindings[1];
        // Registering the child as contained ties it to this binding, so the child is treated as
        // part of this screen's binding.
        setContainedBinding(this.callActionButtons);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // Invalidating the child as well makes a full refresh redraw the buttons, not just this
        // root.
        callActionButtons.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child counts as pending here, so a caller sees no pending bindings
        // only once both are done.
        if (callActionButtons.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every variable id as set, though no variable is stored for any id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the child's LiveData observers follow the same lifecycle as this screen.
        callActionButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Bit 0x1 is set only by invalidateAll and the all-ones start value, so the buttons are
        // disabled on each full refresh but not on changes inside the child.
        if ((dirtyFlags & 0x1L) != 0) {
            callActionButtons.setEnabled(false);
        }
        // The child's pending bindings run after enabled is set, so the child applies false in
        // this same pass.
        executeBindingsOn(callActionButtons);
    }

    public long mDirtyFlags = 0xffffffffffffffffL;
}
