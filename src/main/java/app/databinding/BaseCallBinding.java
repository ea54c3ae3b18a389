/*
 * Abstract base binding for call screens that holds only the layout's root ConstraintLayout.
 * Subclasses such as VideoCallBinding map the other views and implement rebinding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class BaseCallBinding extends ViewDataBinding {

    public static final int layoutId = 0;

    @NonNull public final ConstraintLayout rootLayout;

    public BaseCallBinding(Object component, View view, ConstraintLayout root) {
        super(component, view, 0);
        this.rootLayout = root;
    }
}
