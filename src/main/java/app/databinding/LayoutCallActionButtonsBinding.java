/*
 * Keeps six included button bindings in step with a CallActionButtons view model and an enabled
 * flag. Setters and observed-field callbacks only set bits in one dirty mask under the object lock
 * and then request a rebind. executeBindings later takes and clears the mask, rereads the fields
 * it needs, and re-registers the view model's observable fields so their changes come back through
 * onFieldChange. It then pushes icons and labels into the included bindings before running their
 * bindings. The included bindings are invalidated, checked and given the lifecycle owner along
 * with this one.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import app.calls2.CallActionButtons;
import fenvotor.com.saltim.R;

/**
 * Binding of layout_call_action_buttons: six included action buttons (mute, speaker, video, hold,
 * invite, switch camera). Icons and the mute label follow the observable fields of the
 * CallActionButtons view model; enabled is the container's enabled state.
 *
 * Dirty bits: 0x1-0x20 the included buttons, 0x40 muteIcon, 0x80 speakerIcon, 0x100 videoIcon,
 * 0x200 holdIcon, 0x400 inviteIcon, 0x800 muteLabel, 0x1000 viewModel, 0x2000 enabled, 0x4000
 * invalidate all.
 */
public final class LayoutCallActionButtonsBinding extends CallActionButtonsBinding {

    /**
     * Seven binding slots. Slot 0 is the root view, and slots 1 to 6 are the included layouts, all
     * nested under view 0 and each inflated from view_call_action_button. mapBindings fills its
     * array from this table.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * No other views need slots, so the bindings array holds only the root and the six includes.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0,
                new String[]{"view_call_action_button", "view_call_action_button", "view_call_action_button",
                        "view_call_action_button", "view_call_action_button", "view_call_action_button"},
                new int[]{1, 2, 3, 4, 5, 6},
                new int[]{R.layout.view_call_action_button, R.layout.view_call_action_button,
                        R.layout.view_call_action_button, R.layout.view_call_action_button,
                        R.layout.view_call_action_button, R.layout.view_call_action_button});
    }

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with the
     * invalidate-all bit before any rebind runs.
     */
    private long mDirtyFlags = -1;

    public LayoutCallActionButtonsBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private LayoutCallActionButtonsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bindings[0] is the root ConstraintLayout, and bindings[1] to bindings[6] are the
        // included buttons in layout order, matching the index array in sIncludes.
        super(bindingComponent, root
                , (ConstraintLayout) bindings[0]
                , (AvatarTextBinding) bindings[1]
                , (AvatarTextBinding) bindings[2]
                , (AvatarTextBinding) bindings[3]
                , (AvatarTextBinding) bindings[4]
                , (AvatarTextBinding) bindings[5]
                , (AvatarTextBinding) bindings[6]
        );
        // Marks each included binding as contained in this one. When one of them asks for a
        // rebind, the request goes through this binding, and they execute together at the end of
        // executeBindings.
        setContainedBinding(this.firstButton);
        setContainedBinding(this.secondButton);
        setContainedBinding(this.thirdButton);
        setContainedBinding(this.fourthButton);
        setContainedBinding(this.fifthButton);
        setContainedBinding(this.sixthButton);
        // Clears the tag mapBindings used to find the root layout. setRootTag then tags the root
        // with this binding so the binding can be found from the view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. Every branch of executeBindings tests 0x4000, so this
            // single bit covers any bits already pending.
            mDirtyFlags = 0x4000L;
        }
        // Included bindings keep their own dirty state, so they must be invalidated separately or
        // their views would not be refreshed.
        firstButton.invalidateAll();
        secondButton.invalidateAll();
        thirdButton.invalidateAll();
        fourthButton.invalidateAll();
        fifthButton.invalidateAll();
        sixthButton.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return firstButton.hasPendingBindings() || secondButton.hasPendingBindings()
                || thirdButton.hasPendingBindings() || fourthButton.hasPendingBindings()
                || fifthButton.hasPendingBindings() || sixthButton.hasPendingBindings();
    }

    // Binding variable id: 19 = viewModel
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id returns false and leaves the variable to the caller. A value under id 19
        // that is not a CallActionButtons fails the cast with ClassCastException.
        if (19 == variableId) {
            setViewModel((CallActionButtons) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable CallActionButtons viewModel) {
        // The field is written before the dirty bit is set, so the next pass reads the new model.
        // 0x1000 is part of viewModelOrAll, so all five icons and the mute label rebind.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1000L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    public void setEnabled(@Nullable Boolean enabled) {
        // Sets only 0x2000, which affects just the container's enabled state in executeBindings.
        this.enabled = enabled;
        synchronized (this) {
            mDirtyFlags |= 0x2000L;
        }
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so anything the included layouts observe follows the same lifecycle as this
        // binding.
        firstButton.setLifecycleOwner(lifecycleOwner);
        secondButton.setLifecycleOwner(lifecycleOwner);
        thirdButton.setLifecycleOwner(lifecycleOwner);
        fourthButton.setLifecycleOwner(lifecycleOwner);
        fifthButton.setLifecycleOwner(lifecycleOwner);
        sixthButton.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local fields 0-5 are the included buttons, 6-11 the view model's observable fields.
        if (localFieldId >= 0 && localFieldId < 12 && fieldId == 0) {
            synchronized (this) {
                // The bit position equals the local field id. A change to the mute icon field (id
                // 6) sets 1L << 6 = 0x40, which the first branch tests, and id 11, the mute label,
                // sets 0x800. fieldId 0 is data binding's whole-value notification, the one an
                // ObservableField sends on set.
                mDirtyFlags |= 1L << localFieldId;
            }
            // Returning true tells the runtime the change matters, so it requests a rebind.
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The mask is taken and cleared in one locked step. A setter that runs during this
            // pass sets fresh bits and causes another pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CallActionButtons viewModel = this.viewModel;
        Boolean enabled = this.enabled;
        // A new view model or a full invalidation must refresh every view driven by the view
        // model, so each such branch tests these two bits along with its own field bit. Example:
        // after setViewModel the flags are 0x1000, and 0x1000 & (0x40 | 0x5000) is nonzero, so the
        // mute icon rebinds.
        long viewModelOrAll = 0x1000L | 0x4000L;

        if ((dirtyFlags & (0x40L | viewModelOrAll)) != 0) {
            // observe runs even when viewModel is null. Registering null drops the listener on the
            // previous model's field, and the icon is cleared.
            firstButton.setIcon(drawable(observe(6, viewModel != null ? viewModel.getMuteIcon() : null)));
        }
        if ((dirtyFlags & (0x800L | viewModelOrAll)) != 0) {
            Integer muteLabel = observe(11, viewModel != null ? viewModel.getMuteLabel() : null);
            // The label field holds a string resource id. A null id, including the no-view-model
            // case, clears the label.
            firstButton.setLabel(muteLabel != null ? getRoot().getContext().getString(muteLabel) : null);
        }
        if ((dirtyFlags & (0x80L | viewModelOrAll)) != 0) {
            secondButton.setIcon(drawable(observe(7, viewModel != null ? viewModel.getSpeakerIcon() : null)));
        }
        if ((dirtyFlags & (0x100L | viewModelOrAll)) != 0) {
            thirdButton.setIcon(drawable(observe(8, viewModel != null ? viewModel.getVideoIcon() : null)));
        }
        if ((dirtyFlags & (0x200L | viewModelOrAll)) != 0) {
            fourthButton.setIcon(drawable(observe(9, viewModel != null ? viewModel.getHoldIcon() : null)));
        }
        if ((dirtyFlags & (0x400L | viewModelOrAll)) != 0) {
            fifthButton.setIcon(drawable(observe(10, viewModel != null ? viewModel.getInviteIcon() : null)));
        }
        // These depend on nothing that changes, so they are set only on a full invalidation, the
        // first of which follows construction.
        if ((dirtyFlags & 0x4000L) != 0) {
            // Labels and the switch camera icon that no view model field drives.
            secondButton.setLabel(getRoot().getContext().getString(R.string.speaker));
            thirdButton.setLabel(getRoot().getContext().getString(R.string.video));
            fourthButton.setLabel(getRoot().getContext().getString(R.string.hold));
            fifthButton.setLabel(getRoot().getContext().getString(R.string.invite));
            sixthButton.setIcon(drawable(R.drawable.ic_switch_to_camera));
        }
        if ((dirtyFlags & (0x2000L | 0x4000L)) != 0) {
            // Only the container: each button's own enabled state is set by CallActionButtons.
            rootLayout.setEnabled(ViewDataBinding.safeUnbox(enabled));
        }
        // Included bindings run last so the icons and labels set above bind in this same pass.
        executeBindingsOn(firstButton);
        executeBindingsOn(secondButton);
        executeBindingsOn(thirdButton);
        executeBindingsOn(fourthButton);
        executeBindingsOn(fifthButton);
        executeBindingsOn(sixthButton);
    }

    /** Registers the observable field under its local field id and returns its value. */
    private Integer observe(int localFieldId, @Nullable ObservableField<Integer> field) {
        // Each id holds at most one registration. Passing a different field replaces the earlier
        // listener, and passing null removes it.
        updateRegistration(localFieldId, field);
        return field != null ? field.get() : null;
    }

    @Nullable
    private Drawable drawable(@Nullable Integer resId) {
        // 0 is treated like null, so a field holding 0 removes the icon instead of looking up
        // resource 0.
        return resId != null && resId != 0 ? AppCompatResources.getDrawable(getRoot().getContext(), resId) : null;
    }
}
