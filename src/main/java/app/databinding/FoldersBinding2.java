/*
 * Concrete DirectorySummaryBinding for a layout with a ConstraintLayout root, a folders
 * RecyclerView and a summary view. mapBindings fills three slots (0 root, 1 recycler, 2 summary
 * view), and the last two go to the superclass. There are no variables, so the dirty flags only
 * record the initial invalidate and executeBindings just clears them.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;

import fenvotor.com.saltim.R;

public final class FoldersBinding2 extends DirectorySummaryBinding {
  @Nullable
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.folders_recycler, 1);
    sViewsWithIds.put(R.id.summary_layout, 2);
  }

  // data
  public long mDirtyFlags = -1L;

  public FoldersBinding2(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    // Three slots: the root at 0 plus the two ids mapped in sViewsWithIds, with no includes.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private FoldersBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The cast of slot 2 to IManageDirectorySummaryView throws during construction if the
    // summary_layout view is not of that type.
    super(bindingComponent, root, ((RecyclerView) bindings[1]), ((IManageDirectorySummaryView) bindings[2]));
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
    // Every variable id is reported as set, though none is stored.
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
