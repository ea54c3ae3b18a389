/*
 * Holds the two label views of the auto-lock layout as final fields for callers; the 0 passed to
 * ViewDataBinding means no observed-field slots are reserved.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class AutoLockBindingBase extends ViewDataBinding {
    @NonNull
    public final TextView immediateLabel;
    @NonNull
    public final TextView thirtySecondsLabel;
    public AutoLockBindingBase(Object _bindingComponent, View _root, TextView immediateLabel, TextView thirtySecondsLabel) {
        super(_bindingComponent, _root, 0);
        this.immediateLabel = immediateLabel;
        this.thirtySecondsLabel = thirtySecondsLabel;
    }

    public static final int layoutVersion = 0;
}
