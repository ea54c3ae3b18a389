/*
 * Binds a folder list made of a ConstraintLayout root and one RecyclerView, with no data
 * variables. It maps the two views, passes the RecyclerView to RecyclerBinding, and keeps a single
 * dirty bit that executeBindings simply clears.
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

import fenvotor.com.saltim.R;

public final class FoldersBinding3 extends RecyclerBinding {

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Two slots: the root at 0 and folders_recycler at 1.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.folders_recycler, 1);
  }

  public FoldersBinding3(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
  }

  private FoldersBinding3(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, (RecyclerView) bindings[1]);

    // The root is not kept as a field; it is read here only to clear its mapping tag.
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
    // Reports any variable id as set, although this layout has no variable to store.
    return true;
  }

  @Override
  public final void executeBindings() {
    // Clearing the bit is all a pass does, so hasPendingBindings becomes false after it.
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
