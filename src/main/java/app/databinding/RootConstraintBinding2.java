/*
 * Declares the view holder for a layout rooted at a ConstraintLayout, kept in rootLayout;
 * CallDetailsBinding extends it.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class RootConstraintBinding2 extends ViewDataBinding {
    public static final int DEFAULT_TAG = 0;
    @NonNull
    public final ConstraintLayout rootLayout;

    public RootConstraintBinding2(Object _bindingComponent, View _root, ConstraintLayout rootLayout) {
        super(_bindingComponent, _root, 0);
        this.rootLayout = rootLayout;
    }

    @NonNull
    public static RootConstraintBinding2 inflate(@NonNull LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root's layout parameters are not resolved
        // against any container and the returned view is not attached anywhere.
        return ViewDataBinding.<RootConstraintBinding2>inflateInternal(inflater, R.layout.activity_call_conference_list, null, false,
                DataBindingUtil.getDefaultComponent());
    }
}
