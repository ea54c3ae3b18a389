/*
 * Binds a BackupViewModel's six LiveData values (progress, duration, subtitle, busy flag, status
 * and visibility) to the backup screen's views. setCallInfo, or a change in any observed LiveData,
 * sets bits in mDirtyFlags and asks for a rebind. executeBindings later takes and clears those
 * bits under the lock, re-reads only the affected LiveData, re-registers its observer and pushes
 * the values into the views. The constructor must finish mapping the views before it calls
 * invalidateAll, so the first pass refreshes everything. The view handles and the view model field
 * live in CallInfoBinding; this class keeps only the dirty-bit bookkeeping and the value-to-view
 * rules.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.appbar.AppBarLayout;
import com.fenvotor.saltim.ui.custom.SaltTextView;

import fenvotor.com.saltim.R;
import viewmodel.BackupViewModel;

public final class ActivityBackupBinding extends CallInfoBinding  {

    /**
     * Each value is the view's slot, 12 to 19, in the 20-entry array that mapBindings fills by
     * finding these ids in the tree.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.backup_last_backup_text_view, 12);
        sViewsWithIds.put(R.id.backup_description_text_view, 13);
        sViewsWithIds.put(R.id.backup_time_label_text_view, 14);
        sViewsWithIds.put(R.id.time_space, 15);
        sViewsWithIds.put(R.id.backup_time_utc_text_view, 16);
        sViewsWithIds.put(R.id.backup_size_label_text_view, 17);
        sViewsWithIds.put(R.id.backup_start_backup_button, 18);
        sViewsWithIds.put(R.id.backup_cancel_button, 19);
    }

    public ActivityBackupBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        // mapBindings walks the inflated tree once and returns 20 slots. The private constructor
        // then picks views out by index, so the slot numbers there and in sViewsWithIds must
        // agree.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, null, sViewsWithIds));
    }
    /**
     * Each slot is cast to the type its parameter expects, so a view of another type in that slot
     * throws ClassCastException here.
     */
    private ActivityBackupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root
            , (AppBarLayout) bindings[1]
            , (ImageView) bindings[19]
            , (SaltTextView) bindings[11]
            , (RelativeLayout) bindings[2]
            , (ProgressBar) bindings[9]
            , (SaltTextView) bindings[10]
            , (LinearLayout) bindings[8]
            , (LinearLayout) bindings[6]
            , (SaltTextView) bindings[7]
            , (Button) bindings[18]
            , (LinearLayout) bindings[3]
            , (ConstraintLayout) bindings[4]
            , (SaltTextView) bindings[5]
            );
        // Clearing the tags the binding layout left on these views frees the tag field for the app
        // once the views are mapped.
        this.appBar.setTag(null);
        this.actionText.setTag(null);
        this.contentLayout.setTag(null);
        this.progress.setTag(null);
        this.progressTitleText.setTag(null);
        this.progressLayout.setTag(null);
        this.durationLayout.setTag(null);
        this.statusText.setTag(null);
        this.topLayout.setTag(null);
        this.detailsLayout.setTag(null);
        this.durationText.setTag(null);
        ((LinearLayout) bindings[0]).setTag(null);
        // setRootTag ties this binding to the root view so it can be found again from that view.
        setRootTag(root);
        // Queues the first full bind; until it runs, hasPendingBindings returns true.
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // 0x80 lies outside the LiveData bits and the view-model bit. Every section mask
                // in executeBindings (0xc1, 0xc2, 0xc4, 0xc8, 0xd0, 0xe0) includes it, so this one
                // bit refreshes every view; for example 0x80 & 0xc4 = 0x80, so the subtitle is
                // re-read.
                mDirtyFlags = 0x80L;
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
        boolean variableSet = true;
        // Only variable id 19 is accepted and routed to setCallInfo; any other id returns false,
        // which tells the caller it was ignored.
        if (19 == variableId) {
            setCallInfo((BackupViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public final void setCallInfo(@Nullable BackupViewModel callInfo) {
        this.callInfo = callInfo;
        synchronized(this) {
            // Every section mask includes 0x40, so all six LiveData are re-read from the new view
            // model and their observers move to it. The rebind is only scheduled here, not run.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings (0
        // progress, 1 duration, 2 subtitle, 3 busy, 4 status, 5 visible), so the two numberings
        // must stay in step. An unknown slot returns false and causes no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeCallInfoProgress((MutableLiveData<Integer>) object, fieldId);
            case 1 :
                return onChangeCallInfoDuration((MutableLiveData<String>) object, fieldId);
            case 2 :
                return onChangeCallInfoSubtitle((MutableLiveData<String>) object, fieldId);
            case 3 :
                return onChangeCallInfoIsBusy((MutableLiveData<Boolean>) object, fieldId);
            case 4 :
                return onChangeCallInfoStatus((MutableLiveData<String>) object, fieldId);
            case 5 :
                return onChangeCallInfoVisible((MutableLiveData<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCallInfoProgress(MutableLiveData<Integer> CallInfoProgress, int fieldId) {
        // fieldId 0 means the LiveData's whole value changed; returning true lets the base class
        // schedule a rebind. The sibling handlers below differ only in their bit: 0x2 duration,
        // 0x4 subtitle, 0x8 busy, 0x10 status, 0x20 visible.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCallInfoDuration(MutableLiveData<String> CallInfoDuration, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCallInfoSubtitle(MutableLiveData<String> CallInfoSubtitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCallInfoIsBusy(MutableLiveData<Boolean> CallInfoIsBusy, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCallInfoStatus(MutableLiveData<String> CallInfoStatus, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCallInfoVisible(MutableLiveData<Boolean> CallInfoVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // The flags are taken and cleared together under the lock, so a change that arrives
        // mid-pass sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The view model is read once so every section uses the same one. A null view model yields
        // null text, 0 progress and false flags.
        BackupViewModel callInfo = this.callInfo;
        int callInfoProgress;
        int callInfoDurationVisibility;
        String callInfoSubtitle;
        boolean callInfoNotBusy;
        int callInfoBusyVisibility;
        int callInfoIdleVisibility;
        String callInfoStatus;
        String callInfoDuration;
        int callInfoVisibleVisibility;

        // 0xff covers bits 0 to 7. When none is set, the defaults below are never written to
        // views, because each setter further down is guarded by the same mask as its section.
        if ((dirtyFlags & 0xffL) != 0) {
            if ((dirtyFlags & 0xc1L) != 0) {
                LiveData progressData = callInfo != null ? callInfo.getProgress() : null;
                // Registering again on each pass moves the observer from the old LiveData to the
                // current one when the view model was swapped; passing null drops the observer for
                // this slot.
                updateLiveDataRegistration(0, progressData);
                // safeUnbox turns a null Integer into 0, so an unset progress shows an empty bar.
                callInfoProgress = ViewDataBinding.safeUnbox(progressData != null ? (Integer) progressData.getValue() : null);
            } else {
                callInfoProgress = 0;
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                LiveData durationData = callInfo != null ? callInfo.getDuration() : null;
                updateLiveDataRegistration(1, durationData);
                callInfoDuration = durationData != null ? (String) durationData.getValue() : null;
                // Only an exact empty string hides the duration views, and null counts as not
                // empty: null gives VISIBLE with empty text, "" gives GONE, "01:05" gives VISIBLE.
                boolean callInfoDurationEmptyString = callInfoDuration != null ? callInfoDuration.equals("") : false;
                dirtyFlags |= callInfoDurationEmptyString ? 0x200L : 0x100L;
                callInfoDurationVisibility = callInfoDurationEmptyString ? View.GONE : View.VISIBLE;
            } else {
                callInfoDuration = null;
                callInfoDurationVisibility = 0;
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                LiveData subtitleData = callInfo != null ? callInfo.getSubtitle() : null;
                updateLiveDataRegistration(2, subtitleData);
                callInfoSubtitle = subtitleData != null ? (String) subtitleData.getValue() : null;
            } else {
                callInfoSubtitle = null;
            }
            if ((dirtyFlags & 0xc8L) != 0) {
                LiveData isBusyData = callInfo != null ? callInfo.isBusy() : null;
                updateLiveDataRegistration(3, isBusyData);
                // A null or unset busy value unboxes to false, so the screen shows its idle
                // content.
                boolean callInfoIsBusy = ViewDataBinding.safeUnbox(isBusyData != null ? (Boolean) isBusyData.getValue() : null);
                if (callInfoIsBusy) {
                    dirtyFlags |= 0x800L | 0x8000L | 0x20000L;
                } else {
                    dirtyFlags |= 0x400L | 0x4000L | 0x10000L;
                }
                // Busy makes progressLayout VISIBLE, contentLayout GONE and actionText disabled;
                // idle reverses all three.
                callInfoNotBusy = !callInfoIsBusy;
                callInfoBusyVisibility = callInfoIsBusy ? View.VISIBLE : View.GONE;
                callInfoIdleVisibility = callInfoIsBusy ? View.GONE : View.VISIBLE;
            } else {
                callInfoIdleVisibility = 0;
                callInfoNotBusy = false;
                callInfoBusyVisibility = 0;
            }
            if ((dirtyFlags & 0xd0L) != 0) {
                LiveData statusData = callInfo != null ? callInfo.getStatus() : null;
                updateLiveDataRegistration(4, statusData);
                callInfoStatus = statusData != null ? (String) statusData.getValue() : null;
            } else {
                callInfoStatus = null;
            }
            if ((dirtyFlags & 0xe0L) != 0) {
                LiveData visibleData = callInfo != null ? callInfo.getVisible() : null;
                updateLiveDataRegistration(5, visibleData);
                // A null visibility unboxes to false, which hides actionText with GONE rather than
                // INVISIBLE.
                boolean callInfoVisible = ViewDataBinding.safeUnbox(visibleData != null ? (Boolean) visibleData.getValue() : null);
                dirtyFlags |= callInfoVisible ? 0x2000L : 0x1000L;
                callInfoVisibleVisibility = callInfoVisible ? View.VISIBLE : View.GONE;
            } else {
                callInfoVisibleVisibility = 0;
            }
        } else {
            callInfoDuration = null;
            callInfoProgress = 0;
            callInfoVisibleVisibility = 0;
            callInfoDurationVisibility = 0;
            callInfoIdleVisibility = 0;
            callInfoNotBusy = false;
            callInfoSubtitle = null;
            callInfoBusyVisibility = 0;
            callInfoStatus = null;
        }
        // Each setter block repeats its section's mask, so only views whose inputs changed are
        // touched.
        if ((dirtyFlags & 0xe0L) != 0) {
            this.actionText.setVisibility(callInfoVisibleVisibility);
        }
        if ((dirtyFlags & 0xc8L) != 0) {
            this.actionText.setEnabled(callInfoNotBusy);
            this.contentLayout.setVisibility(callInfoIdleVisibility);
            this.progressLayout.setVisibility(callInfoBusyVisibility);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            this.progress.setProgress(callInfoProgress);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            TextViewBindingAdapter.setText(this.progressTitleText, callInfoSubtitle);
        }
        if ((dirtyFlags & 0xc2L) != 0) {
            this.durationLayout.setVisibility(callInfoDurationVisibility);
            // One duration visibility drives three layouts, so an empty duration hides the
            // duration, top and details areas together.
            this.topLayout.setVisibility(callInfoDurationVisibility);
            this.detailsLayout.setVisibility(callInfoDurationVisibility);
            TextViewBindingAdapter.setText(this.durationText, callInfoDuration);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            TextViewBindingAdapter.setText(this.statusText, callInfoStatus);
        }
    }

    // Bits 0-5 mark the view model's live data fields, bit 6 the view model itself.
    public long mDirtyFlags = 0xffffffffffffffffL;
}
