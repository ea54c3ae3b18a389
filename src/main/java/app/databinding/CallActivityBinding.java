/*
 * Binds the call screen layout: a root ConstraintLayout, an included call action buttons layout at
 * slot 1, and 27 id-mapped views at slots 2 through 28. setItem records a CallActionButtons, sets
 * dirty bit 0x1 and requests a rebind, while invalidateAll sets bit 0x2 and also invalidates the
 * included binding. executeBindings reads and clears the flags under the object lock, then pushes
 * the item and an enabled flag into the included binding and runs its pending bindings.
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

import app.calls2.CallActionButtons;
import fenvotor.com.saltim.R;

public final class CallActivityBinding extends ItemRowBinding {
  @Nullable
  public static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Capacity 29 matches the bindings array size passed to mapBindings, with one slot for the
    // root, the include and each id-mapped view.
    sIncludes = new ViewDataBinding.IncludedLayouts(29);
    // Slot 0 is the root that contains the include; the tag, slot 1 and the layout id tell
    // mapBindings where to put the included CallActionButtonsBinding.
    sIncludes.setIncludes(0, 
      new String[] {"layout_call_action_buttons"},
      new int[] {1}, 
      new int[] {R.layout.layout_call_action_buttons });
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.bottom_video_view, 2);
    sViewsWithIds.put(R.id.top_video_view, 3);
    sViewsWithIds.put(R.id.center_guideline, 4);
    sViewsWithIds.put(R.id.top_guideline, 5);
    sViewsWithIds.put(R.id.bottom_guideline, 6);
    sViewsWithIds.put(R.id.bottom_guideline_max, 7);
    sViewsWithIds.put(R.id.start_guideline, 8);
    sViewsWithIds.put(R.id.end_guideline, 9);
    sViewsWithIds.put(R.id.back_button, 10);
    sViewsWithIds.put(R.id.info_button, 11);
    sViewsWithIds.put(R.id.two_way_placeholder, 12);
    sViewsWithIds.put(R.id.called_user_avatar, 13);
    sViewsWithIds.put(R.id.poor_network_details, 14);
    sViewsWithIds.put(R.id.poor_network_title, 15);
    sViewsWithIds.put(R.id.poor_network_message, 16);
    sViewsWithIds.put(R.id.call_details, 17);
    sViewsWithIds.put(R.id.call_type_icon, 18);
    sViewsWithIds.put(R.id.call_status, 19);
    sViewsWithIds.put(R.id.caller_name, 20);
    sViewsWithIds.put(R.id.call_duration, 21);
    sViewsWithIds.put(R.id.tap_for_info, 22);
    sViewsWithIds.put(R.id.conference_participants_list, 23);
    sViewsWithIds.put(R.id.end_button, 24);
    sViewsWithIds.put(R.id.answer_button, 25);
    sViewsWithIds.put(R.id.guideline_buttons_top, 26);
    sViewsWithIds.put(R.id.guideline_buttons_bottom, 27);
    sViewsWithIds.put(R.id.guideline_action_buttons_end, 28);
  }
  // views
  @Nullable
  public final CallActionButtonsBinding mboundView1;

  // data
  public long mDirtyFlags = -1L;

  public CallActivityBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
  }

  private CallActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, ((ConstraintLayout) bindings[0]));
    this.mboundView1 = ((CallActionButtonsBinding) bindings[1]);
    // Registers the include as a child binding, so its rebinds are driven from this container.
    setContainedBinding(this.mboundView1);
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 means a full refresh. It replaces the flags rather than ORing them, so a pending
      // 0x1 from setItem is dropped, but it is still covered because the 0x3 mask in
      // executeBindings includes both bits.
      mDirtyFlags = 0x2L;
    }
    // The included binding keeps its own dirty flags, so it has to be invalidated separately.
    mboundView1.invalidateAll();
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work can sit only in the include, for example after one of its own setters ran while
    // this binding's flags are 0.
    if (mboundView1.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public final boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = false;
    // Only id 5 is accepted; any other id is ignored and reported as not set.
    if (5 == variableId) {
      setItem((CallActionButtons) variable);
      variableSet = true;
    }
    return variableSet;
  }

  @Override
  public final void setItem(@Nullable CallActionButtons Item) {
    this.mItem = Item;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  @Override
  public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    mboundView1.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    CallActionButtons item = mItem;

    // The 0x3 mask pushes the view model after setItem (bit 0x1) or after invalidateAll (bit 0x2).
    // For example, setItem alone gives flags 0x1, so setViewModel runs but setEnabled does not.
    if ((dirtyFlags & 0x3L) != 0) {
        this.mboundView1.setViewModel(item);
    }
    if ((dirtyFlags & 0x2L) != 0) {
        // Enabled is a constant, so it only needs reapplying on a full invalidate.
        this.mboundView1.setEnabled(Boolean.TRUE);
    }
    // Runs the include's pending bindings in this same pass, instead of waiting for its own
    // scheduled rebind.
    executeBindingsOn(mboundView1);
  }
}
