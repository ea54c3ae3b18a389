/*
 * Declares the view holder for a contact name row: it keeps the name text view and a bindable
 * contact, which NameWithContainerBinding turns into the displayed name.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.db.Circle;
import com.fenvotor.saltim.ui.custom.SaltTextView;

public abstract class ContactNameBinding extends ViewDataBinding {
    @NonNull
    public final SaltTextView nameView;

    @Bindable
    public Circle contact;

    public ContactNameBinding(Object _bindingComponent, View _root, SaltTextView nameView) {
        super(_bindingComponent, _root, 0);
        this.nameView = nameView;
    }

}
