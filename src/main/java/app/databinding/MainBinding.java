/*
 * Binds the main screen: a toolbar, a fragment container, a compose view, two floating action
 * buttons and a bottom navigation bar. It holds no data variables and passes only the root
 * ConstraintLayout to RootBaseBinding. It keeps one dirty bit, which invalidateAll sets and
 * executeBindings clears.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fenvotor.com.saltim.R;

public final class MainBinding extends RootBaseBinding {

  @Nullable
  public static final SparseIntArray sViewsWithIds;
  static {
    // Seven slots: the root at 0 and these six views at 1 to 6.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.fragment_container, 2);
    sViewsWithIds.put(R.id.compose_view, 3);
    sViewsWithIds.put(R.id.video_fab, 4);
    sViewsWithIds.put(R.id.fab, 5);
    sViewsWithIds.put(R.id.bottom_nav_bar, 6);
  }

  public MainBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
  }

  private MainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 0 becomes rootLayout in the superclass, which is why rootLayout can be used further
    // down.
    super(bindingComponent, root, (ConstraintLayout) bindings[0]);

    BottomNavigationView bottomNavBar = (BottomNavigationView) bindings[6];
    ComposeView composeView = (ComposeView) bindings[3];
    FloatingActionButton fab = (FloatingActionButton) bindings[5];
    FrameLayout fragmentContainer = (FrameLayout) bindings[2];
    // The toolbar slot is cast only to View, so any view class at that id passes.
    View toolbar = (View) bindings[1];
    FloatingActionButton videoFab = (FloatingActionButton) bindings[4];

    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    // Schedules a pass even though executeBindings updates no views, so hasPendingBindings stays
    // true until that pass runs.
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
    // Accepts every variable id without storing a value.
    return true;
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
      // Only resets the bit; no view is written.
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
