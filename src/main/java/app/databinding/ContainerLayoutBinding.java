/*
 * Binds a layout whose only mapped view is its root ConstraintLayout, which also serves as the
 * base class's container. There are no variables, so a pass only clears the dirty flags.
 * Invalidation just sets one bit and requests a rebind.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

public final class ContainerLayoutBinding extends ToolbarContainerBinding {
    public long dirtyFlags;

    public ContainerLayoutBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // The root itself is the container, so it can be passed before any views are mapped.
        super(bindingComponent, root, (ConstraintLayout) root);
        this.dirtyFlags = -1L;
        // One slot: the root at 0. With no id index and no includes, nothing else is located.
        final Object[] objects = mapBindings(bindingComponent, root, 1, null, null);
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
