/*
 * Binds a LinearLayout holding an icon ImageView and a label TextView to three variables: a
 * selected flag, an icon drawable and a label string. Each setter stores its value and ORs in one
 * dirty bit under the object's lock (1 selected, 2 icon, 4 label), then asks for a rebind.
 * executeBindings later takes and clears the bits and updates only the views whose bit, or the
 * invalidate-all bit 8, is set. setVariable routes generic variable ids to the same setters.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.di.ProgressBinder;

public final class IconTextBinding extends app.databinding.AvatarTextBinding {

    /**
     * Starts with every bit set; the constructor's invalidateAll overwrites it with 8 before any
     * binding runs.
     */
    public long dirtyFlags = -1;

    public IconTextBinding(@NonNull final View view, @Nullable final androidx.databinding.DataBindingComponent bindingComponent)
    {
        // Three slots, no included layouts and no id map: slot 0 is the root LinearLayout, 1 the
        // icon and 2 the label.
        this(view, bindingComponent, ViewDataBinding.mapBindings(bindingComponent, view, 3, null, null));
    }

    private IconTextBinding(final View view, final androidx.databinding.DataBindingComponent bindingComponent, final Object[] bindings)
    {
        super(bindingComponent, view, (ImageView) bindings[1], (TextView) bindings[2]);

        final LinearLayout boundView2 = (LinearLayout) bindings[0];

        iconView.setTag(null);
        labelView.setTag(null);
        boundView2.setTag(null);

        setRootTag(view);

        // Makes the first executeBindings apply all three values.
        invalidateAll();
    }

    @Override
    public final boolean setVariable(final int variableId, @Nullable final Object value)
    {
        boolean variableSet = true;

        if (11 == variableId)
        {
            setSelected((Boolean) value);
        }
        else if (8 == variableId)
        {
            setIcon((android.graphics.drawable.Drawable) value);
        }
        else if (17 == variableId)
        {
            setLabel((String) value);
        }
        else
        {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public final void setIcon(@Nullable final android.graphics.drawable.Drawable icon)
    {
        this.icon = icon;

        synchronized (this)
        {
            // ORing keeps bits already marked by other setters until executeBindings clears them
            // all at once.
            dirtyFlags |= 2;
        }

        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public final void setSelected(@Nullable final Boolean selected)
    {
        this.selected = selected;

        synchronized (this)
        {
            dirtyFlags |= 1;
        }

        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public final void setLabel(@Nullable final String label)
    {
        this.label = label;

        synchronized (this)
        {
            dirtyFlags |= 4;
        }

        notifyPropertyChanged(17);
        super.requestRebind();
    }

    @Override
    public final void executeBindings()
    {
        long dirtyFlagsTemp;

        Boolean selected;
        android.graphics.drawable.Drawable icon;
        String label;

        synchronized (this)
        {
            dirtyFlagsTemp = dirtyFlags;
            // Reading and zeroing the flags in one locked step means a setter that runs during the
            // pass marks a fresh bit for the next pass, so its change is not lost.
            dirtyFlags = 0;
        }

        selected = this.selected;
        icon = this.icon;
        label = this.label;

        // Mask 9 is selected or invalidate-all; a null selected unboxes to false.
        final boolean temp0 = (9 & dirtyFlagsTemp) != 0 ? androidx.databinding.ViewDataBinding.safeUnbox(selected) : false;
        final boolean temp1 = (0xcL & dirtyFlagsTemp) != 0;

        // Example: after only setIcon the flags are 2, so 0xa matches and the image updates, while
        // 0xc and 0x9 do not and the label is left alone.
        if ((0xaL & dirtyFlagsTemp) != 0)
        {
            ImageViewBindingAdapter.setImageDrawable(iconView, icon);
        }

        if (temp1)
        {
            TextViewBindingAdapter.setText(labelView, label);
        }

        if ((0x9L & dirtyFlagsTemp) != 0)
        {
            ProgressBinder.setSelectedState(labelView, temp0);
        }
    }

    @Override
    public final boolean hasPendingBindings()
    {
        synchronized (this)
        {
            if (dirtyFlags != 0)
            {
                return true;
            }

            return false;
        }
    }

    @Override
    public final void invalidateAll()
    {
        synchronized (this)
        {
            dirtyFlags = 8;
        }

        requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
    {
        // No observable fields are registered here, so there is nothing to react to.
        return false;
    }
}
