/*
 * Fills the broadcast statistics screen from a BroadcastInfoViewModel. setViewModel or a LiveData
 * change sets a bit in mDirtyFlags and requests a rebind; executeBindings later takes and clears
 * those bits and updates only the views they cover. Bit 0x1 marks a stats change, 0x2 a loading
 * change, 0x4 a new view model and 0x8 a full invalidation, so 0xd gates the stats views and 0xe
 * gates the refresh spinner. LiveData slot 0 watches stats and slot 1 watches loading, and
 * onFieldChange routes their notifications back into those bits.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvotor.saltim.broadcast.BroadcastHelper;
import com.fenvotor.saltim.ui.custom.SaltTextView;
import com.fenvotor.saltim.viewmodels.BroadcastInfoViewModel;

import fenvotor.com.saltim.R;

public final class BroadcastInfoBinding extends BroadcastInfoBindingBase  {

    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        // Views with ids go into fixed slots 11 to 20; slots 0 to 10 are filled from binding tags
        // instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout, 11);
        sViewsWithIds.put(R.id.toolbar, 12);
        sViewsWithIds.put(R.id.toolbarTitle, 13);
        sViewsWithIds.put(R.id.read_to_layout, 14);
        sViewsWithIds.put(R.id.read_icon, 15);
        sViewsWithIds.put(R.id.delivered_to_layout, 16);
        sViewsWithIds.put(R.id.delivered_icon, 17);
        sViewsWithIds.put(R.id.sent_to_layout, 18);
        sViewsWithIds.put(R.id.sent_icon, 19);
        sViewsWithIds.put(R.id.message_recycler, 20);
    }
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x8.
     */
    public long mDirtyFlags = -1L;

    public BroadcastInfoBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // The 21 slots cover the root, ten tagged views and the ten id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, null, sViewsWithIds));
    }

    private BroadcastInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (SaltTextView) bindings[5], (RecyclerView) bindings[20], (SaltTextView) bindings[4],
                (SaltTextView) bindings[6], (SaltTextView) bindings[1], (SaltTextView) bindings[3], (SaltTextView) bindings[7],
                (SaltTextView) bindings[9], (SaltTextView) bindings[2], (SaltTextView) bindings[8],
                (SwipeRefreshLayout) bindings[10], (Toolbar) bindings[12], (SaltTextView) bindings[13]);
        // Clears the binding tags that mapBindings read, both on the tagged views kept as fields
        // and on the root layout.
        this.readStatsView.setTag(null);
        ((RelativeLayout) bindings[0]).setTag(null);
        this.readCountView.setTag(null);
        this.deliveredCountView.setTag(null);
        this.readPercentView.setTag(null);
        this.deliveredPercentView.setTag(null);
        this.sentCountView.setTag(null);
        this.sentPercentView.setTag(null);
        this.deliveredLabel.setTag(null);
        this.sentLabel.setTag(null);
        this.refreshLayout.setTag(null);
        // Links the root view to this binding, then invalidateAll queues the first full bind.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable BroadcastInfoViewModel ViewModel) {
        this.mViewModel = ViewModel;
        // Bit 0x4 lies inside both 0xd and 0xe, so the next executeBindings re-registers and
        // re-reads both stats and loading from the new model.
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // Uses the same id that setVariable maps to setViewModel.
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        // Snapshots and clears the flags in one locked step, so a change that arrives during the
        // bind sets fresh bits and is kept for a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BroadcastInfoViewModel viewModel = mViewModel;
        BroadcastHelper.Stats stats;
        boolean hasStats;
        int statsVisibility;
        boolean loading;
        if ((dirtyFlags & 0xfL) != 0) {
            // Example: a stats change alone gives 0x1, which passes this test but fails 0xe, so
            // the spinner is left as it was.
            if ((dirtyFlags & 0xdL) != 0) {
                LiveData viewModelStats = viewModel != null ? viewModel.stats : null;
                // Moves observer slot 0 to the current stats LiveData, or drops it when there is
                // no view model.
                updateLiveDataRegistration(0, viewModelStats);
                stats = viewModelStats != null ? (BroadcastHelper.Stats) viewModelStats.getValue() : null;
                hasStats = stats != null;
                // mark which of the stats texts have to be computed below
                if (hasStats) {
                    // With stats present these bits enable the count strings built below; without
                    // stats, none of 0x80, 0x2000 or 0x28a00 is set, so those strings stay null.
                    dirtyFlags |= 0x20L | 0x80L | 0x200L | 0x800L | 0x2000L | 0x8000L | 0x20000L;
                } else {
                    dirtyFlags |= 0x10L | 0x40L | 0x100L | 0x400L | 0x1000L | 0x4000L | 0x10000L;
                }
                // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
                statsVisibility = hasStats ? View.VISIBLE : View.INVISIBLE;
            } else {
                // Placeholders for a pass with no stats-related bit; the view updates below are
                // gated by the same 0xd test.
                statsVisibility = View.VISIBLE;
                hasStats = false;
                stats = null;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                LiveData viewModelLoading = viewModel != null ? viewModel.loading : null;
                updateLiveDataRegistration(1, viewModelLoading);
                // safeUnbox turns a missing or null Boolean into false.
                loading = ViewDataBinding.safeUnbox(viewModelLoading != null ? (Boolean) viewModelLoading.getValue() : null);
            } else {
                loading = false;
            }
        } else {
            loading = false;
            statsVisibility = View.VISIBLE;
            hasStats = false;
            stats = null;
        }
        // Example: a count of 5 yields "5"; the 0 fallback would apply only to null stats, and the
        // bit test already rules that out.
        String countText = (dirtyFlags & 0x2000L) != 0 ? String.valueOf(stats != null ? stats.count : 0) : null;
        String otherCountText = (dirtyFlags & 0x80L) != 0 ? String.valueOf(stats != null ? stats.otherCount : 0) : null;
        // 0x28a00 is 0x20000|0x8000|0x800|0x200, and all four bits are set together in the
        // hasStats branch, so the total string is built whenever stats exist.
        String totalText = (dirtyFlags & 0x28a00L) != 0 ? String.valueOf(stats != null ? stats.total : 0) : null;
        String readCountText;
        String deliveredCountText;
        String readPercentText;
        String deliveredPercentText;
        String sentCountText;
        String sentPercentText;
        // With stats, each view gets one of the strings above; without them, every text becomes
        // the failed_stats string, read from that view's own resources.
        if ((dirtyFlags & 0xdL) != 0) {
            readPercentText = hasStats ? otherCountText : readPercentView.getResources().getString(R.string.failed_stats);
            sentCountText = hasStats ? totalText : sentCountView.getResources().getString(R.string.failed_stats);
            deliveredCountText = hasStats ? totalText : deliveredCountView.getResources().getString(R.string.failed_stats);
            readCountText = hasStats ? countText : readCountView.getResources().getString(R.string.failed_stats);
            sentPercentText = hasStats ? totalText : sentPercentView.getResources().getString(R.string.failed_stats);
            deliveredPercentText = hasStats ? totalText : deliveredPercentView.getResources().getString(R.string.failed_stats);
        } else {
            readPercentText = null;
            deliveredPercentText = null;
            readCountText = null;
            sentCountText = null;
            deliveredCountText = null;
            sentPercentText = null;
        }
        // Visibility and texts are pushed only when stats, the view model or a full invalidation
        // has changed.
        if ((dirtyFlags & 0xdL) != 0) {
            this.readStatsView.setVisibility(statsVisibility);
            TextViewBindingAdapter.setText(this.readCountView, readCountText);
            this.deliveredCountView.setVisibility(statsVisibility);
            TextViewBindingAdapter.setText(this.deliveredCountView, deliveredCountText);
            TextViewBindingAdapter.setText(this.readPercentView, readPercentText);
            TextViewBindingAdapter.setText(this.deliveredPercentView, deliveredPercentText);
            this.deliveredPercentView.setVisibility(statsVisibility);
            TextViewBindingAdapter.setText(this.sentCountView, sentCountText);
            this.sentPercentView.setVisibility(statsVisibility);
            TextViewBindingAdapter.setText(this.sentPercentView, sentPercentText);
            this.deliveredLabel.setVisibility(statsVisibility);
            this.sentLabel.setVisibility(statsVisibility);
        }
        // Example: a loading change alone (0x2) reaches only this update and leaves the stats
        // views as they were.
        if ((dirtyFlags & 0xeL) != 0) {
            this.refreshLayout.setRefreshing(loading);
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
            // Only 0x8 is set; it falls inside both 0xd and 0xe, so one full pass refreshes every
            // bound view.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (20 == variableId) {
                setViewModel((BroadcastInfoViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slots match the registrations in executeBindings: 0 for stats, 1 for loading; any
        // other slot reports no change.
        switch (localFieldId) {
        case 0 :
            return onChangeViewModelStats((MutableLiveData) object, fieldId);
        case 1 :
            return onChangeViewModelLoading((MutableLiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelStats(MutableLiveData ViewModelStats, int fieldId) {
        // Only field id 0 counts as a change; returning true asks the library to rebind, and that
        // rebind then sees bit 0x1.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelLoading(MutableLiveData ViewModelLoading, int fieldId) {
        // Follows the stats handler, but with bit 0x2, so only the refresh spinner is updated.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
}
