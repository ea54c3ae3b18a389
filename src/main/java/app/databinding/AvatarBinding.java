package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.fenvotor.saltim.ui.custom.InitialAvatar;

public abstract class AvatarBinding extends ViewDataBinding {

    public static final int layoutId = 0;

    @NonNull public final RoundedImageView avatar;
    @NonNull public final InitialAvatar initialAvatar;

    public AvatarBinding(Object component, View view, RoundedImageView avatar, InitialAvatar initial) {
        // Zero observable fields are registered. Both views are stored exactly as the caller
        // passes them.
        super(component, view, 0);
        this.avatar = avatar;
        this.initialAvatar = initial;
    }
}
