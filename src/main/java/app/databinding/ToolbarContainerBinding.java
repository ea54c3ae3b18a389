/*
 * Base binding that holds a ConstraintLayout rootLayout for a toolbar container layout and
 * reserves no observed-field slots.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarContainerBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE;
    @NonNull
    public final ConstraintLayout rootLayout;

    public ToolbarContainerBinding(Object _bindingComponent, View _root
        , ConstraintLayout rootLayout
    ) {
        // With 0 slots, nothing this binding holds is watched for changes; the root is just kept
        // for callers.
        super(_bindingComponent, _root, 0);
        this.rootLayout = rootLayout;
    }

    static {
        DEFAULT_VALUE = 0;
    }
}
