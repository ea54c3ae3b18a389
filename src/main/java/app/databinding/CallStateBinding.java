/*
 * Abstract binding shared by call-state layouts that keeps the root ConstraintLayout and a
 * bindable CallActionButtons model. Subclasses like CallWithPoorNetworkBinding forward this model
 * to their included action-button binding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.calls2.CallActionButtons;

public abstract class CallStateBinding extends ViewDataBinding {

    @NonNull public final ConstraintLayout rootLayout;

    @Bindable public CallActionButtons viewModel;

    public CallStateBinding(Object component, View view, ConstraintLayout root) {
        super(component, view, 0);
        this.rootLayout = root;
    }
}
