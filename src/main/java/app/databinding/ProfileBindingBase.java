/*
 * Abstract binding for the activity_call layout. It keeps the root ConstraintLayout as a final
 * field and a bindable CallActionButtons variable that a subclass sets through setProfile. With 0
 * passed to ViewDataBinding no observed-field slots are reserved, and inflate builds the layout
 * with no parent and unattached.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.calls2.CallActionButtons;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class ProfileBindingBase extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout rootLayout;
    @Bindable
    public CallActionButtons mProfile;
    public ProfileBindingBase(Object _bindingComponent, View _root, ConstraintLayout rootLayout) {
        super(_bindingComponent, _root, 0);
        this.rootLayout = rootLayout;
    }
    public abstract void setProfile(@Nullable CallActionButtons profile);

    @Nullable
    public CallActionButtons getProfile() {
        return mProfile;
    }

    public static final int layoutVersion = 0;

    @NonNull
    public static ProfileBindingBase inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<ProfileBindingBase>inflateInternal(inflater, R.layout.activity_call, null, false,
                DataBindingUtil.getDefaultComponent());
    }
}
