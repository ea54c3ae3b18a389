/*
 * Binds a card layout that has no data variables. mapBindings fills six slots: the root
 * ConstraintLayout at 0 and the five id-mapped views at 1 to 5, which are handed to
 * CardGridBinding. The dirty flags only record the initial invalidate, and executeBindings just
 * clears them.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.ui.custom.SaltTextView;

import fenvotor.com.saltim.R;

public final class ConnectedAccountBinding extends CardGridBinding {
  @Nullable
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.connect_account_layout, 1);
    sViewsWithIds.put(R.id.connected_account_name, 2);
    sViewsWithIds.put(R.id.connected_account_address, 3);
    sViewsWithIds.put(R.id.link_unlink_account_layout, 4);
    sViewsWithIds.put(R.id.link_unlink_account_text, 5);
  }

  // data
  public long mDirtyFlags = -1L;

  public ConnectedAccountBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    // Includes are null because the layout has no include tags, and 6 is the root plus the five
    // mapped ids.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private ConnectedAccountBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Arguments are passed in slot order 1, 3, 2, 4, 5. Both SaltTextView slots have the same
    // type, so swapping them would still compile but would hand the superclass the other text
    // view.
    super(bindingComponent, root, (CardView) bindings[1], (SaltTextView) bindings[3],
        (SaltTextView) bindings[2], (CardView) bindings[4], (SaltTextView) bindings[5]);
    ((ConstraintLayout) bindings[0]).setTag(null);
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
  public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public final boolean setVariable(int variableId, @Nullable Object variable)  {
    // No variables exist, yet every id is reported as set.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
