/*
 * Abstract binding for the avatar layout, holding a rounded image view and an initials view.
 * inflate passes the viewgroup_avatar layout and the default binding component to
 * ViewDataBinding.inflateInternal. That call inflates the layout and returns the matching binding,
 * attached to root only when attachToRoot is true.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.fenvotor.saltim.ui.custom.InitialAvatar;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public abstract class AvatarBinding extends ViewDataBinding {

    public static final int layoutId = 0;

    @NonNull public final RoundedImageView image;
    @NonNull public final InitialAvatar initials;

    public AvatarBinding(Object component, View view, RoundedImageView avatar, InitialAvatar initial) {
        // Zero local observable fields, so the base class watches nothing for this binding.
        super(component, view, 0);
        this.image = avatar;
        this.initials = initial;
    }

    @NonNull
    public static AvatarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<AvatarBinding>inflateInternal(inflater, R.layout.viewgroup_avatar, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }
}
