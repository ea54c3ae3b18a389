/*
 * Binds an export details card that has no data variables. The constructor maps the root CardView
 * and four id-mapped views into the base class, and the single queued pass clears the dirty flags.
 * With no expressions or observed fields, executeBindings does nothing beyond resetting the flags.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;

import com.fenvotor.saltim.ui.custom.SaltTextView;

import fenvotor.com.saltim.R;

public final class ExportDetailsBinding extends ExportDetailsBindingBase  {

    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 4 come from view ids; the root card is slot 0, found through its binding tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.name_text, 1);
        sViewsWithIds.put(R.id.owner_text, 2);
        sViewsWithIds.put(R.id.access_text, 3);
        sViewsWithIds.put(R.id.export_button, 4);
    }
    public long mDirtyFlags = -1L;

    public ExportDetailsBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ExportDetailsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The mapped views go to the base constructor in its parameter order, which differs from
        // slot order, so the two must stay in step.
        super(bindingComponent, root, (SaltTextView) bindings[3], (ImageView) bindings[4], (SaltTextView) bindings[1],
                (SaltTextView) bindings[2], (CardView) bindings[0]);
        // Clears the tag that mapBindings read on the root card.
        this.rootCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
