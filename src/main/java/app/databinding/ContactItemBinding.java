/*
 * Declares, for the reply_message_preview layout, five views as final fields and eleven nullable
 * bindable variables, each with an abstract setter that a concrete subclass must implement. Only
 * item has a getter here; the other variables are reached through their public fields. The 0
 * passed to ViewDataBinding means no observed-field slots are reserved, and inflate returns an
 * unattached root with no parent.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.makeramen.roundedimageview.RoundedImageView;
import com.fenvotor.saltim.db.Message2;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class ContactItemBinding extends ViewDataBinding {
    @Bindable
    public View.OnClickListener mClickListener;
    /**
     * Boxed types let each variable stay null until a setter supplies a value.
     */
    @Bindable
    public Boolean mEnabled;
    @Bindable
    public Boolean mVisible;
    @Bindable
    public Boolean mHighlighted;
    @Bindable
    public String mLabel;
    @Bindable
    public Drawable mIcon;
    @Bindable
    public Drawable mBackground;
    @Bindable
    public Integer mCount;
    @Bindable
    public Integer mColor;
    @Bindable
    public Message2 mItem;
    @Bindable
    public Float mRatio;
    @NonNull
    public final ImageView iconView;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final ImageButton actionButton;
    @NonNull
    public final RoundedImageView avatarView;
    @NonNull
    public final TextView subtitleView;
    /**
     * The views arrive already found by the subclass and are stored unchanged; all five are
     * annotated non-null.
     */
    public ContactItemBinding(Object _bindingComponent, View _root, ImageView iconView, TextView titleView, ImageButton actionButton, RoundedImageView avatarView, TextView subtitleView) {
        super(_bindingComponent, _root, 0);
        this.iconView = iconView;
        this.titleView = titleView;
        this.actionButton = actionButton;
        this.avatarView = avatarView;
        this.subtitleView = subtitleView;
    }
    public abstract void setClickListener(@Nullable View.OnClickListener clickListener);
    public abstract void setEnabled(@Nullable Boolean enabled);
    public abstract void setVisible(@Nullable Boolean visible);
    public abstract void setHighlighted(@Nullable Boolean highlighted);
    public abstract void setLabel(@Nullable String label);
    public abstract void setIcon(@Nullable Drawable icon);
    public abstract void setBackground(@Nullable Drawable background);
    public abstract void setCount(@Nullable Integer count);
    public abstract void setColor(@Nullable Integer color);
    public abstract void setItem(@Nullable Message2 item);
    public abstract void setRatio(@Nullable Float ratio);

    public static final int layoutVersion = 0;

    @Nullable
    public Message2 getItem() {
        return mItem;
    }

    @NonNull
    public static ContactItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes null as the parent and false for attaching, so the caller must place the returned
        // root view.
        return ViewDataBinding.<ContactItemBinding>inflateInternal(inflater, R.layout.reply_message_preview, null, false,
                DataBindingUtil.getDefaultComponent());
    }
}
