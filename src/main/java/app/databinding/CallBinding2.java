/*
 * Binds a call screen whose root includes the shared action-button layout, and forwards a
 * CallActionButtons item to that child binding. setItem, or setVariable with id 5, stores the item
 * and sets dirty bit 0x1, while invalidateAll sets bit 0x2 and also invalidates the child.
 * executeBindings takes and clears the bits, pushes the item to the child when either bit is set,
 * and enables the child only on 0x2. It then runs the child's bindings in the same pass.
 * Lifecycle-owner changes and pending-binding checks are passed on to the child too.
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

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import org.webrtc.SurfaceViewRenderer;

import fenvotor.com.saltim.R;

public final class CallBinding2 extends ListItemBinding {

  @Nullable
  public static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Twenty-nine binding slots: slot 0 is the root, its include of layout_call_action_buttons
    // puts its binding in slot 1, and slots 2 to 28 come from the id table below.
    sIncludes = new ViewDataBinding.IncludedLayouts(29);
    sIncludes.setIncludes(0, 
      new String[] {"layout_call_action_buttons"},
      new int[] {1},
      new int[] {R.layout.layout_call_action_buttons});
    // Maps each view id to its slot in the array that mapBindings returns; for example,
    // call_status goes to slot 19, which the constructor passes to the superclass as a TextView.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.bottom_video_view, 2);
    sViewsWithIds.put(R.id.top_video_view, 3);
    sViewsWithIds.put(R.id.center_guideline, 4);
    sViewsWithIds.put(R.id.top_guideline, 5);
    sViewsWithIds.put(R.id.bottom_guideline, 6);
    sViewsWithIds.put(R.id.bottom_guideline_max, 7);
    sViewsWithIds.put(R.id.start_guideline, 8);
    sViewsWithIds.put(R.id.end_guideline, 9);
    sViewsWithIds.put(R.id.two_way_placeholder, 10);
    sViewsWithIds.put(R.id.called_user_avatar, 11);
    sViewsWithIds.put(R.id.back_button, 12);
    sViewsWithIds.put(R.id.info_button, 13);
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

  @Nullable
  public final CallActionButtonsBinding actionButtons;

  public CallBinding2(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    // mapBindings walks the view tree once and fills a 29-element array, placing the included
    // layout's binding in slot 1.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
  }

  private CallBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Hands the call_status TextView and the root ConstraintLayout to ListItemBinding; if the
    // layout has a view of another class at either slot, this cast throws ClassCastException.
    super(bindingComponent, root
        , (TextView) bindings[19]
        , (ConstraintLayout) bindings[0]
        );

    ImageView answerButton = (ImageView) bindings[25];
    ImageButton backButton = (ImageButton) bindings[12];
    Guideline bottomGuideline = (Guideline) bindings[6];
    Guideline bottomGuidelineMax = (Guideline) bindings[7];
    SurfaceViewRenderer bottomVideoView = (SurfaceViewRenderer) bindings[2];
    LinearLayout callDetails = (LinearLayout) bindings[17];
    TextView callDuration = (TextView) bindings[21];
    AvatarViewGroup callTypeIcon = (AvatarViewGroup) bindings[18];
    AvatarViewGroup calledUserAvatar = (AvatarViewGroup) bindings[11];
    TextView callerName = (TextView) bindings[20];
    Guideline centerGuideline = (Guideline) bindings[4];
    RecyclerView conferenceParticipantsList = (RecyclerView) bindings[23];
    ImageView endButton = (ImageView) bindings[24];
    Guideline endGuideline = (Guideline) bindings[9];
    Guideline guidelineActionButtonsEnd = (Guideline) bindings[28];
    Guideline guidelineButtonsBottom = (Guideline) bindings[27];
    Guideline guidelineButtonsTop = (Guideline) bindings[26];
    ImageButton infoButton = (ImageButton) bindings[13];
    LinearLayout poorNetworkDetails = (LinearLayout) bindings[14];
    TextView poorNetworkMessage = (TextView) bindings[16];
    TextView poorNetworkTitle = (TextView) bindings[15];
    Guideline startGuideline = (Guideline) bindings[8];
    TextView tapForInfo = (TextView) bindings[22];
    Guideline topGuideline = (Guideline) bindings[5];
    SurfaceViewRenderer topVideoView = (SurfaceViewRenderer) bindings[3];
    ConstraintLayout twoWayPlaceholder = (ConstraintLayout) bindings[10];

    this.actionButtons = (CallActionButtonsBinding) bindings[1];
    // Registers the included binding as a child, so a rebind that the child requests is routed
    // through this binding.
    setContainedBinding(this.actionButtons);
    // Clears the tag that mapBindings used to locate the root, now that the root is mapped.
    this.rootLayout.setTag(null);
    // Stores this binding on the root view so it can be looked up from the view later.
    setRootTag(root);
    // Marks everything dirty so the first pass sets both the view model and the enabled flag; this
    // replaces the -1 that the field initializer gave mDirtyFlags.
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Assigns the bits rather than ORing them, because 0x2 already triggers everything 0x1 does
      // in executeBindings.
      mDirtyFlags = 0x2L;
    }
    // Invalidating the child as well makes its own bindings redo fully when executeBindingsOn runs
    // it.
    actionButtons.invalidateAll();
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      // Checks this binding's bits first, under the lock, then the child's, so pending work in
      // either one counts.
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
    boolean variableSet = true;
    // Id 5 is the only variable this layout accepts; any other id returns false and leaves the
    // item unchanged.
    if (5 == variableId) {
      setItem((CallActionButtons) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public final void setItem(@Nullable CallActionButtons Item) {
    this.mItem = Item;
    synchronized(this) {
      // Only bit 0x1 is set, so the next pass calls setViewModel but not setEnabled.
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers of property id 5, the same id that setVariable routes here.
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  @Override
  public final void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    // Forwarded to the child so the included layout observes data with the same lifecycle owner.
    super.setLifecycleOwner(lifecycleOwner);
    actionButtons.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags = 0;
    // Reading and clearing the bits in one locked step means a setItem that arrives during this
    // pass sets fresh bits for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    CallActionButtons Item = mItem;
    // Mask 0x3 covers both a new item (0x1) and a full rebind (0x2); on the first pass after
    // construction the flags are 0x2, so the stored item, possibly null, is still pushed.
    if ((dirtyFlags & 0x3L) != 0) {
      actionButtons.setViewModel(Item);
    }
    if ((dirtyFlags & 0x2L) != 0) {
      // Enabled is always true for this layout and is set only on a full rebind.
      actionButtons.setEnabled(Boolean.TRUE);
    }
    // Runs the child's pending bindings now, after the values above are set, so the included views
    // update in this same pass.
    ViewDataBinding.executeBindingsOn(actionButtons);
  }
  // dirty flag
  public long mDirtyFlags = -1L;

  @Override
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
 }
