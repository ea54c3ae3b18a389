/*
 * Binds the contact details screen and drives two loading indicators from a PreferenceService
 * item. mapBindings fills 37 slots: a ScrollView root at 0, a ConstraintLayout at 1, the action
 * button at 2, an ImageView at 3, and id-mapped views from 4 to 36. setItem stores the item, sets
 * dirty bit 0x1 and requests a rebind, while invalidateAll sets bit 0x2. executeBindings then
 * reads isLoading from the item and passes it to ProgressBinder.showProgress for both the image
 * and the action button.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.clans.fab.FloatingActionButton;

import app.di.ProgressBinder;
import fenvotor.com.saltim.R;
import app.device.PreferenceService;

public final class ContactDetailsBinding extends ActionButtonBinding {
  @Nullable
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.details_toolbar, 4);
    sViewsWithIds.put(R.id.scroll_gradient_image, 5);
    sViewsWithIds.put(R.id.contact_name, 6);
    sViewsWithIds.put(R.id.contact_status, 7);
    sViewsWithIds.put(R.id.avatar, 8);
    sViewsWithIds.put(R.id.message_button, 9);
    sViewsWithIds.put(R.id.call_button, 10);
    sViewsWithIds.put(R.id.contact_information, 11);
    sViewsWithIds.put(R.id.main_switcher, 12);
    sViewsWithIds.put(R.id.mediaFeedTitle, 13);
    sViewsWithIds.put(R.id.viewAllTitle, 14);
    sViewsWithIds.put(R.id.mediaFeedRecycler, 15);
    sViewsWithIds.put(R.id.progress, 16);
    sViewsWithIds.put(R.id.participants_card_title, 17);
    sViewsWithIds.put(R.id.participants_card, 18);
    sViewsWithIds.put(R.id.participants_view_switcher, 19);
    sViewsWithIds.put(R.id.participants_recyclerview, 20);
    sViewsWithIds.put(R.id.mute_layout, 21);
    sViewsWithIds.put(R.id.mute_title, 22);
    sViewsWithIds.put(R.id.mute_duration_title, 23);
    sViewsWithIds.put(R.id.circles_card_title, 24);
    sViewsWithIds.put(R.id.common_circles_card, 25);
    sViewsWithIds.put(R.id.circles_view_switcher, 26);
    sViewsWithIds.put(R.id.circles_card_recyclerview, 27);
    sViewsWithIds.put(R.id.exportLayout, 28);
    sViewsWithIds.put(R.id.burnLayout, 29);
    sViewsWithIds.put(R.id.contact_action_card2, 30);
    sViewsWithIds.put(R.id.deactivate_guest, 31);
    sViewsWithIds.put(R.id.deactivate_Image, 32);
    sViewsWithIds.put(R.id.deactivate_Text, 33);
    sViewsWithIds.put(R.id.editButton, 34);
    sViewsWithIds.put(R.id.editImage, 35);
    sViewsWithIds.put(R.id.editName_Text, 36);
  }

  // views
  @NonNull
  public final ImageView mboundView3;

  // data
  public long mDirtyFlags = -1L;

  public ContactDetailsBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    // The count of 37 covers slots 0 to 3 for views without mapped ids plus the 33 id-mapped views
    // at 4 to 36.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 37, null, sViewsWithIds));
  }

  private ContactDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (FloatingActionButton) bindings[2]);
    ((ScrollView) bindings[0]).setTag(null);
    ((ConstraintLayout) bindings[1]).setTag(null);
    this.mboundView3 = ((ImageView) bindings[3]);
    // mapBindings found these views by their tags; the tags are cleared once the views are held in
    // fields.
    this.mboundView3.setTag(null);
    this.actionButton.setTag(null);
    setRootTag(root);
    // Sets dirty bit 0x2, so the first rebind applies the progress state even before setItem is
    // called.
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 is the full refresh bit; bit 0x1 is set by setItem.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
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
    // Only id 15 is accepted; any other id leaves the binding unchanged and returns false.
    if (15 == variableId) {
      setItem((PreferenceService) variable);
      variableSet = true;
    }
    return variableSet;
  }

  @Override
  public final void setItem(@Nullable PreferenceService Item) {
    this.mItem = Item;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies listeners of property 15, the same id that setVariable accepts.
    notifyPropertyChanged(15);
    super.requestRebind();
  }

  @Override
  public final void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    PreferenceService item = mItem;
    // Defaults to false, so a null item passes false to both showProgress calls; for example,
    // flags 0x2 with no item set still bind false.
    boolean itemIsLoading = false;

    if ((dirtyFlags & 0x3L) != 0) {
      if (item != null) {
        // read item.isLoading()
        itemIsLoading = item.isLoading();
      }
    }
    // Both views get the same value, and only when bit 0x1 or 0x2 is set; a rebind with flags 0
    // leaves them untouched.
    if ((dirtyFlags & 0x3L) != 0) {
        ProgressBinder.showProgress(this.mboundView3, itemIsLoading);
        ProgressBinder.showProgress(this.actionButton, itemIsLoading);
    }
  }
}
