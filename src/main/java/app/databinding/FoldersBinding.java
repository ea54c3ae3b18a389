/*
 * Binds a folder screen made of a folder list and a summary view under a root ConstraintLayout. No
 * variables are stored, so executeBindings only clears the dirty flags. The constructor still
 * invalidates once, so hasPendingBindings reports true until the first pass.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;

import fenvotor.com.saltim.R;

public final class FoldersBinding extends FoldersSummaryBinding {

    @Nullable
    public static final SparseIntArray viewIdIndex = new SparseIntArray();
    public long dirtyFlags;

    static {
        viewIdIndex.put(R.id.folders_recycler, 1);
        viewIdIndex.put(R.id.summary_layout, 2);
    }

    public FoldersBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // Three slots: the root at 0 and the two views found by id at 1 and 2.
        this(root, bindingComponent, mapBindings(bindingComponent, root, 3, null, viewIdIndex));
    }

    private FoldersBinding(View root, DataBindingComponent bindingComponent, Object[] objects) {
        super(bindingComponent, root, (RecyclerView) objects[1],
                (IManageDirectorySummaryView) objects[2]);
        // Temporary; invalidateAll below overwrites it with 0x1.
        this.dirtyFlags = -1L;
        ((ConstraintLayout) objects[0]).setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 0x1L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }

    @Override
    public final boolean setVariable(final int n, @Nullable final Object o) {
        return true;
    }
}
