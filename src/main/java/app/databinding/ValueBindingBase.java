/*
 * Abstract binding for the reply_message_unavailable_preview layout, holding one label view and a
 * bindable progress value that a subclass sets through setProgress. The 0 passed to
 * ViewDataBinding reserves no observed-field slots, and inflate returns an unattached root with no
 * parent.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class ValueBindingBase extends ViewDataBinding {
    @NonNull
    public final TextView valueLabel;
    @Bindable
    public Float progress;
    public ValueBindingBase(Object _bindingComponent, View _root, TextView valueLabel) {
        super(_bindingComponent, _root, 0);
        this.valueLabel = valueLabel;
    }
    public abstract void setProgress(@Nullable Float progress);

    public static final int layoutVersion = 0;

    @NonNull
    public static ValueBindingBase inflate(@NonNull LayoutInflater inflater) {
        // A null parent and a false attach flag mean the caller must add the root view itself.
        return ViewDataBinding.<ValueBindingBase>inflateInternal(inflater, R.layout.reply_message_unavailable_preview, null, false,
                DataBindingUtil.getDefaultComponent());
    }
}
