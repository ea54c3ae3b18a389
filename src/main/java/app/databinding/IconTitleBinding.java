/*
 * Concrete SimpleTitleBinding for a row with an icon and a title under a ConstraintLayout root. It
 * has no variables, so its dirty flags only track the initial invalidate.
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
import androidx.media.R;

public final class IconTitleBinding extends SimpleTitleBinding {
  @Nullable
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // The R here is androidx.media.R, so these ids resolve from that package's resources.
    sViewsWithIds.put(R.id.icon, 1);
    sViewsWithIds.put(R.id.title, 2);
  }

  // data
  public long mDirtyFlags = -1L;

  public IconTitleBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    // Three slots: root at 0, icon at 1, title at 2.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private IconTitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Only slots 0 and 2 go to the superclass; the icon at slot 1 is found by mapBindings but kept
    // in no field.
    super(bindingComponent, root, ((ConstraintLayout) bindings[0]), ((TextView) bindings[2]));
    // rowLayout is the root from slot 0, so this clears the root view's tag before setRootTag
    // stores the binding on it.
    this.rowLayout.setTag(null);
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
