package app.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.calls.ui.viewmodel.CallTypeFragmentViewModel;

/**
 * Holds the bindable view model. The one observable slot is used for its entitiesLoading flag.
 */
public abstract class CallTypeBindingBase extends ViewDataBinding {
    @Bindable
    public CallTypeFragmentViewModel mViewModel;
    public CallTypeBindingBase(Object _bindingComponent, View _root) {
        super(_bindingComponent, _root, 1);
    }
    public abstract void setViewModel(@Nullable CallTypeFragmentViewModel viewModel);

    public static final int layoutVersion = 0;
}
