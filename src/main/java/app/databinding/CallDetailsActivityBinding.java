/*
 * Binds the call details screen, keeping the app bar and content layout in fields and showing
 * loading on the content layout from the summary view model. setSummaryViewModel, also reached
 * through setVariable with id 15, stores the model and sets bit 0x1, while invalidateAll sets bit
 * 0x2. executeBindings reads and clears the bits under the lock and, if either is set, passes the
 * loading state to ProgressBinder.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;
import com.fenvotor.saltim.ui.custom.SaltTextView;

import app.di.ProgressBinder;

import app.device.PreferenceService;

import fenvotor.com.saltim.R;

public final class CallDetailsActivityBinding extends SummaryAppBarBinding {
    @Nullable
    public static final SparseIntArray viewIdIndex;
    public long dirtyFlags;

    static {
        // Ids map to slots 3 to 12; slots 0 to 2 hold the root, app bar and content layout, whose
        // tags the constructor clears.
        viewIdIndex = new SparseIntArray();
        viewIdIndex.put(R.id.avatar, 3);
        viewIdIndex.put(R.id.call_title, 4);
        viewIdIndex.put(R.id.call_button, 5);
        viewIdIndex.put(R.id.contact_information, 6);
        viewIdIndex.put(R.id.call_details_title, 7);
        viewIdIndex.put(R.id.call_recycler, 8);
        viewIdIndex.put(R.id.participants_card, 9);
        viewIdIndex.put(R.id.participants_title, 10);
        viewIdIndex.put(R.id.participants_recycler, 11);
        viewIdIndex.put(R.id.call_id, 12);
    }

    public CallDetailsActivityBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // Thirteen is the length of the view array, slots 0 through 12.
        this(root, bindingComponent, mapBindings(bindingComponent, root, 13, null, viewIdIndex));
    }

    private CallDetailsActivityBinding(View root, DataBindingComponent bindingComponent, Object[] objects) {
        super(bindingComponent, root, (AppBarLayout) objects[1],
                (LinearLayout) objects[2]);
        // Temporary; invalidateAll at the end of the constructor replaces it with 0x2.
        this.dirtyFlags = -1L;
        // Views of the layout that are not kept in fields; only their types are checked
        AvatarViewGroup avatar = (AvatarViewGroup) objects[3];
        LinearLayout callButton = (LinearLayout) objects[5];
        SaltTextView callDetailsTitle = (SaltTextView) objects[7];
        TextView callId = (TextView) objects[12];
        RecyclerView callRecycler = (RecyclerView) objects[8];
        SaltTextView callTitle = (SaltTextView) objects[4];
        NestedScrollView contactInformation = (NestedScrollView) objects[6];
        CardView participantsCard = (CardView) objects[9];
        RecyclerView participantsRecycler = (RecyclerView) objects[11];
        SaltTextView participantsTitle = (SaltTextView) objects[10];
        this.appBar.setTag(null);
        ((LinearLayout) objects[0]).setTag(null);
        this.contentLayout.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public final void setSummaryViewModel(@Nullable PreferenceService summaryViewModel) {
        this.summaryViewModel = summaryViewModel;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        this.notifyPropertyChanged(15);
        super.requestRebind();
    }

    @Override
    public final void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            // Copying and clearing under one lock means a bit set by a concurrent setter is kept
            // for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final PreferenceService summaryViewModel = this.summaryViewModel;
        boolean loading = false;
        // A null view model leaves loading false. Example: flags are 0x2 after construction and
        // 0x3 after a later setSummaryViewModel; both pass the 0x3 mask.
        if ((dirtyFlags & 0x3L) != 0x0L) {
            if (summaryViewModel != null) {
                loading = summaryViewModel.isLoading();
            }
        }
        if ((dirtyFlags & 0x3L) != 0x0L) ProgressBinder.bindLoading(this.contentLayout, loading);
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
            // Assigns rather than ORs, so a pending 0x1 bit is dropped, but 0x2 alone still passes
            // the 0x3 mask in executeBindings.
            this.dirtyFlags = 0x2L;
        }
        this.requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int n, final Object o, final int n2) {
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, @Nullable final Object o) {
        boolean b = true;
        // Any other id returns false, signalling that the variable is not defined for this layout.
        if (15 == variableId) {
            this.setSummaryViewModel((PreferenceService) o);
        } else {
            b = false;
        }
        return b;
    }
}
