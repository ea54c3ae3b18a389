/*
 * Binds a contact row with an avatar, a title and a checkbox, and holds no data variables. It maps
 * the views, hands them to ParticipantItemBinding, and keeps a single dirty bit that
 * executeBindings clears without touching any view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

import fenvotor.com.saltim.R;

public final class ContactRowBinding extends ParticipantItemBinding {

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Four slots: 0 is the root, and avatar, row_title and contactCheckBox fill slots 1 to 3.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.avatar, 1);
    sViewsWithIds.put(R.id.row_title, 2);
    sViewsWithIds.put(R.id.contactCheckBox, 3);
  }

  public ContactRowBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private ContactRowBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The superclass takes avatar, checkbox, root and title in that order, so the slots are passed
    // as 1, 3, 0 and 2 rather than in numeric order.
    super(bindingComponent, root
        , (AvatarViewGroup) bindings[1]
        , (CheckBox) bindings[3]
        , (ConstraintLayout) bindings[0]
        , (TextView) bindings[2]
        );

    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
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
  public final boolean setVariable(int variableId, @Nullable Object variable)  {
    // Reports every variable id as accepted even though nothing is stored.
    return true;
  }

  @Override
  public final void executeBindings() {
    // With no bound expressions, a pass only resets the bit, so hasPendingBindings returns false
    // afterwards.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  public long mDirtyFlags = -1L;

  @Override
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
 }
