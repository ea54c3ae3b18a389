/*
 * Binds one Call to the four views of its row, following the data-binding pattern: a setter
 * records a dirty bit and requests a rebind. executeBindings later takes and clears the bits under
 * the lock and updates only what they mark. The icon, date and time, and duration are refreshed
 * when the call bit or the invalidate-all bit is set. The long-click listener, built once in the
 * constructor with this binding as its host, is attached only on invalidate-all.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.binding.support.CallLongClickListener;
import com.fenvotor.saltim.db.Call;
import com.fenvotor.saltim.ui.activities.ContactInfoActivity;

/**
 * Binding of card_row_recent_call_detailed, one recent call on the contact info screen: the call
 * type icon, its date and time and its duration. A long click offers to burn the call record.
 *
 * Dirty bits: 0x1 call, 0x2 handler, 0x4 invalidate all.
 */
public final class CardRowRecentCallDetailedBinding extends ViewDataBinding implements CallLongClickListener.CallActionHost {

    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final ImageView callTypeIcon;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final TextView durationText;

    @Bindable
    public Call mCall;
    @Bindable
    public ContactInfoActivity.AdapterListener mHandler;

    private final View.OnLongClickListener longClickListener;

    /**
     * Starts with every bit set, so anything that checks before the constructor's invalidateAll
     * sees pending bindings. invalidateAll then narrows the flags to 0x4.
     */
    private long mDirtyFlags = -1;

    public CardRowRecentCallDetailedBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // mapBindings collects the 4 views of the layout into an array. The private constructor
        // relies on their order: root layout, icon, date, duration.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, null));
    }

    private CardRowRecentCallDetailedBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.callTypeIcon = (ImageView) bindings[1];
        this.dateText = (TextView) bindings[2];
        this.durationText = (TextView) bindings[3];
        // The tags are cleared once the views are found, since they only served mapBindings.
        rootLayout.setTag(null);
        callTypeIcon.setTag(null);
        dateText.setTag(null);
        durationText.setTag(null);
        setRootTag(root);
        longClickListener = new CallLongClickListener(this);
        invalidateAll();
    }

    public void setCall(@Nullable Call call) {
        this.mCall = call;
        synchronized (this) {
            // The bit is set under the same lock that executeBindings uses to read and clear the
            // flags, so a setter's bit can't be lost between that read and that clear.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    public void setHandler(@Nullable ContactInfoActivity.AdapterListener handler) {
        this.mHandler = handler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    // Binding variable ids: 13 = call, 7 = handler
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for any other id, so the caller can tell that the variable does not belong
        // to this layout.
        if (13 == variableId) {
            setCall((Call) variable);
            return true;
        } else if (7 == variableId) {
            setHandler((ContactInfoActivity.AdapterListener) variable);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Call call = mCall;
        // 0x5 is the call bit or the invalidate-all bit. For example, after setHandler alone the
        // flags are 0x2, this block is skipped and no view changes.
        if ((dirtyFlags & 0x5L) != 0) {
            Drawable typeIcon = null;
            String dateAndTime = null;
            String duration = null;
            // A null call sets all three views to null, so a recycled row doesn't keep the
            // previous call's values.
            if (call != null) {
                typeIcon = call.getCallTypeDrawable(getRoot().getContext());
                dateAndTime = call.getDateAndTime();
                duration = call.getPrettyDuration();
            }
            ImageViewBindingAdapter.setImageDrawable(callTypeIcon, typeIcon);
            TextViewBindingAdapter.setText(dateText, dateAndTime);
            TextViewBindingAdapter.setText(durationText, duration);
        }
        // Only invalidate-all, which the constructor triggers, sets this bit, so the listener is
        // attached at the first rebind.
        if ((dirtyFlags & 0x4L) != 0) {
            rootLayout.setOnLongClickListener(longClickListener);
        }
    }
}
