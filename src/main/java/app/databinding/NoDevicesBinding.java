/*
 * Binds an empty-state layout with a message text and a floating action button on a
 * ConstraintLayout root. It stores no views or variables, and executeBindings only clears the
 * single dirty bit that invalidateAll sets.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fenvotor.com.saltim.R;

public final class NoDevicesBinding extends PlainViewBinding {

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Three slots: the root at 0, no_devices_message at 1 and fab at 2.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.no_devices_message, 1);
    sViewsWithIds.put(R.id.fab, 2);
  }

  public NoDevicesBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private NoDevicesBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // PlainViewBinding receives only the component and the root, so no view from the array is kept
    // as a field.
    super(bindingComponent, root);

    FloatingActionButton fab = (FloatingActionButton) bindings[2];
    TextView noDevicesMessage = (TextView) bindings[1];

    // The root is read from slot 0 only so the tag that mapBindings used can be cleared.
    ConstraintLayout localView0 = (ConstraintLayout) bindings[0];

    localView0.setTag(null);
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
    // Reports every variable id as accepted, with nothing stored.
    return true;
  }

  @Override
  public final void executeBindings() {
    // A pass resets the bit, so hasPendingBindings returns false until the next invalidateAll.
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
