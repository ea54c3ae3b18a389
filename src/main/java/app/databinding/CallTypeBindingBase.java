/*
 * Abstract base for the call type fragment binding. It holds the bindable view model, declares
 * setViewModel for the subclass, and inflates fragment_call_type with the caller's parent and
 * attach choice. The 1 passed to ViewDataBinding reserves a single observed-field slot, which
 * CallTypeBinding uses for the loading flag.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;
import android.view.ViewGroup;
import androidx.annotation.NonNull;

public abstract class CallTypeBindingBase extends ViewDataBinding {
    @Bindable
    public CallTypeFragmentViewModel mViewModel;
    public CallTypeBindingBase(Object _bindingComponent, View _root) {
        super(_bindingComponent, _root, 1);
    }
    public abstract void setViewModel(@Nullable CallTypeFragmentViewModel viewModel);

    /**
     * Null until a view model has been stored.
     */
    @Nullable
    public CallTypeFragmentViewModel getViewModel() {
        return mViewModel;
    }

    public static final int layoutVersion = 0;

    @NonNull
    public static CallTypeBindingBase inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<CallTypeBindingBase>inflateInternal(inflater, R.layout.fragment_call_type, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }
}
