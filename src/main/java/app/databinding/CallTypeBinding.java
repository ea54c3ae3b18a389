/*
 * Shows a progress bar while a CallTypeFragmentViewModel is loading. setViewModel, or a change to
 * the model's entitiesLoading ObservableBoolean, sets a dirty bit and requests a rebind;
 * executeBindings then passes the current value to ProgressBinder.setLoading. Bit 0x1 marks a
 * loading change, 0x2 a new view model and 0x4 a full invalidation, and any of them (mask 0x7)
 * causes one update. The flags are guarded by the instance lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;

import app.di.ProgressBinder;

import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel;

import fenvotor.com.saltim.R;

public final class CallTypeBinding extends CallTypeBindingBase  {

    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 and 3 come from view ids; the root at 0 and the progress bar at 1 are found
        // through their binding tags.
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.empty, 3);
    }
    public long mDirtyFlags = -1L;
    @NonNull
    public final ProgressBar loadingBar;

    public CallTypeBinding(@NonNull View root, @Nullable DataBindingComponent bindingComponent) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private CallTypeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root);
        ((ConstraintLayout) bindings[0]).setTag(null);
        this.loadingBar = (ProgressBar) bindings[1];
        // Clears the tag that mapBindings used to place this view.
        this.loadingBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable CallTypeFragmentViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 makes the next pass re-register on the new model's entitiesLoading.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CallTypeFragmentViewModel viewModel = mViewModel;
        ObservableBoolean viewModelEntitiesLoading = null;
        boolean viewModelEntitiesLoadingGet = false;

        if ((dirtyFlags & 0x7L) != 0) {


                if (viewModel != null) {
                    // read viewModel.entitiesLoading
                    viewModelEntitiesLoading = viewModel.entitiesLoading;
                }
                // Moves observer slot 0 to the new ObservableBoolean, or removes it when there is
                // no view model, so changes on an old model stop marking this binding dirty.
                updateRegistration(0, viewModelEntitiesLoading);


                // With no view model or no field, the value stays false, and false is what gets
                // passed on.
                if (viewModelEntitiesLoading != null) {
                    // read viewModel.entitiesLoading.get()
                    viewModelEntitiesLoadingGet = viewModelEntitiesLoading.get();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            ProgressBinder.setLoading(this.loadingBar, viewModelEntitiesLoadingGet);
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
            // 0x4 alone is enough, because every update below is gated by 0x7.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            if (21 == variableId) {
                setViewModel((CallTypeFragmentViewModel) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeViewModelEntitiesLoading((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelEntitiesLoading(ObservableBoolean ViewModelEntitiesLoading, int fieldId) {
        // Only field id 0 is treated as a change; returning true makes the library schedule the
        // rebind that reads bit 0x1.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
}
