/*
 * Binds an incoming call layout whose root includes the shared action-button layout, and keeps the
 * child's enabled flag false. invalidateAll sets bit 0x2 and invalidates the child, while a change
 * the child reports through onFieldChange sets bit 0x1. executeBindings clears the bits, sets
 * enabled to false only on 0x2, and always runs the child's bindings, so either bit causes the
 * child to be re-executed. Lifecycle-owner changes and pending-binding checks are also passed to
 * the child.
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

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import org.webrtc.SurfaceViewRenderer;

import fenvotor.com.saltim.R;

public final class IncomingCallBinding extends CallBaseBinding {

  @Nullable
  public static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Twenty slots: the root at 0 includes layout_call_action_buttons, whose binding fills slot 1,
    // and the id table fills slots 2 to 19.
    sIncludes = new ViewDataBinding.IncludedLayouts(20);
    sIncludes.setIncludes(0, 
      new String[] {"layout_call_action_buttons"},
      new int[] {1},
      new int[] {R.layout.layout_call_action_buttons});
    // For example, request_text maps to slot 2 and call_status to slot 12, matching the indices
    // the constructor reads.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.request_text, 2);
    sViewsWithIds.put(R.id.bottom_video_view, 3);
    sViewsWithIds.put(R.id.top_video_view, 4);
    sViewsWithIds.put(R.id.top_guideline, 5);
    sViewsWithIds.put(R.id.bottom_guideline, 6);
    sViewsWithIds.put(R.id.bottom_guideline_max, 7);
    sViewsWithIds.put(R.id.start_guideline, 8);
    sViewsWithIds.put(R.id.end_guideline, 9);
    sViewsWithIds.put(R.id.call_details, 10);
    sViewsWithIds.put(R.id.call_type_icon, 11);
    sViewsWithIds.put(R.id.call_status, 12);
    sViewsWithIds.put(R.id.caller_name, 13);
    sViewsWithIds.put(R.id.call_duration, 14);
    sViewsWithIds.put(R.id.tap_for_info, 15);
    sViewsWithIds.put(R.id.end_button, 16);
    sViewsWithIds.put(R.id.guideline_buttons_top, 17);
    sViewsWithIds.put(R.id.guideline_buttons_bottom, 18);
    sViewsWithIds.put(R.id.guideline_action_buttons_end, 19);
  }

  public IncomingCallBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
  }

  private IncomingCallBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Only the included binding and the root are handed to CallBaseBinding; the casts below still
    // check the view class at each of the other slots.
    super(bindingComponent, root
        , (CallActionButtonsBinding) bindings[1]
        , (ConstraintLayout) bindings[0]
        );

    Guideline bottomGuideline = (Guideline) bindings[6];
    Guideline bottomGuidelineMax = (Guideline) bindings[7];
    SurfaceViewRenderer bottomVideoView = (SurfaceViewRenderer) bindings[3];
    LinearLayout callDetails = (LinearLayout) bindings[10];
    TextView callDuration = (TextView) bindings[14];
    TextView callStatus = (TextView) bindings[12];
    AvatarViewGroup callTypeIcon = (AvatarViewGroup) bindings[11];
    TextView callerName = (TextView) bindings[13];
    ImageView endButton = (ImageView) bindings[16];
    Guideline endGuideline = (Guideline) bindings[9];
    Guideline guidelineActionButtonsEnd = (Guideline) bindings[19];
    Guideline guidelineButtonsBottom = (Guideline) bindings[18];
    Guideline guidelineButtonsTop = (Guideline) bindings[17];
    TextView requestText = (TextView) bindings[2];
    Guideline startGuideline = (Guideline) bindings[8];
    TextView tapForInfo = (TextView) bindings[15];
    Guideline topGuideline = (Guideline) bindings[5];
    SurfaceViewRenderer topVideoView = (SurfaceViewRenderer) bindings[4];

    // The superclass constructor has already set actionButtons, so it can be registered as a child
    // here.
    setContainedBinding(this.actionButtons);
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Assigns the bits rather than ORing them, since a full rebind already covers whatever 0x1
      // would trigger.
      mDirtyFlags = 0x2L;
    }
    // Fully invalidates the child too, so its bindings are redone on the next executeBindingsOn.
    actionButtons.invalidateAll();
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    if (actionButtons.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public final boolean setVariable(int variableId, @Nullable Object variable)  {
    // Reports every id as set, but no variable is stored, so this call has no effect on the views.
    return true;
  }

  @Override
  public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    // Keeps the included layout observing with the same lifecycle owner as this one.
    super.setLifecycleOwner(lifecycleOwner);
    actionButtons.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags = 0;
    // Taking and clearing the bits under one lock means bits that onChangeActionButtons sets
    // during the pass survive for the next one.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Enabled is always false for this layout and is set only on a full rebind. A 0x1 change alone
    // just re-executes the child.
    if ((dirtyFlags & 0x2L) != 0) {
      actionButtons.setEnabled(Boolean.FALSE);
    }
    // Runs the child's pending bindings after the flag above, whichever bits were set.
    ViewDataBinding.executeBindingsOn(actionButtons);
  }
  // dirty flag
  public long mDirtyFlags = -1L;

  @Override
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Local field 0 is the one slot that CallBaseBinding reserves; any other id is ignored.
    switch (localFieldId) {
      case 0 :
        return onChangeActionButtons((CallActionButtonsBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeActionButtons(CallActionButtonsBinding ActionButtons, int fieldId) {
    // Only field id 0 from the child counts; returning true tells ViewDataBinding the change
    // matters, so it requests a rebind, while other field ids return false and cause none.
    switch (fieldId) {
      case 0: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

}
