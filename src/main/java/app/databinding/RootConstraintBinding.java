/*
 * Base binding for layouts whose only referenced view is a ConstraintLayout root. CallBinding
 * extends it and passes that root in.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class RootConstraintBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE;
    @NonNull
    public final ConstraintLayout rootLayout;

    public RootConstraintBinding(Object _bindingComponent, View _root
        , ConstraintLayout rootLayout
    ) {
        // 0 observed-field slots: the base class watches nothing for this layout.
        super(_bindingComponent, _root, 0);
        this.rootLayout = rootLayout;
    }

    static {
        DEFAULT_VALUE = 0;
    }
}
