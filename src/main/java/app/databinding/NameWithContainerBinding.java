/*
 * Shows a contact's display name in a text view inside a LinearLayout root. setVariable stores the
 * contact under id 13 and marks bit 0x1, while invalidateAll marks bit 0x2. executeBindings clears
 * the bits under the lock. If either bit was set, it writes the name computed from the contact
 * using the root view's context.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.fenvotor.saltim.db.Circle;
import com.fenvotor.saltim.ui.custom.SaltTextView;

public final class NameWithContainerBinding extends ContactNameBinding {
    public long dirtyFlags;

    public NameWithContainerBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // Two slots: the root at 0 and the name view at 1. With no id index, both are found by
        // their tags, which the constructor then clears.
        this(root, bindingComponent, mapBindings(bindingComponent, root, 2, null, null));
    }

    private NameWithContainerBinding(View root, DataBindingComponent bindingComponent, Object[] objects) {
        super(bindingComponent, root, (SaltTextView) objects[1]);
        this.dirtyFlags = -1L;
        this.nameView.setTag(null);
        ((LinearLayout) objects[0]).setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final Circle contact = this.contact;
        String convertToString = null;
        if ((dirtyFlags & 0x3L) != 0x0L) {
            // A null contact leaves the text null, so clearing the contact blanks the name view.
            // Example: flags of 0x2 after construction pass the 0x3 mask, so the first pass sets
            // the text even with no contact.
            if (contact != null) {
                convertToString = contact.getDisplayName(this.getRoot().getContext());
            }
        }
        if ((dirtyFlags & 0x3L) != 0x0L) {
            TextViewBindingAdapter.setText(this.nameView, convertToString);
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
            this.dirtyFlags = 0x2L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, @Nullable final Object o) {
        boolean b = true;
        if (13 == variableId) {
            this.contact = (Circle) o;
            synchronized (this) {
                this.dirtyFlags |= 1L;
            }
            this.notifyPropertyChanged(13);
            super.requestRebind();
        } else {
            b = false;
        }
        return b;
    }
}
