/*
 * Declares the binding for a dialog layout with a title, subtitle, icon and action button, bound
 * to an ActionViewModel that a concrete subclass receives through setViewModel.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import viewmodel.ActionViewModel;

public abstract class DialogBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE;

    public DialogBinding(Object _bindingComponent, View _root
        , TextView titleText
        , ImageView iconImage
        , Button actionButton
        , TextView subtitleText
    ) {
        // 2 is the number of observed-field slots the base class reserves for a subclass's
        // registrations.
        super(_bindingComponent, _root, 2);
        this.titleText = titleText;
        this.iconImage = iconImage;
        this.actionButton = actionButton;
        this.subtitleText = subtitleText;
    }

    static {
        DEFAULT_VALUE = 0;
    }

    public abstract void setViewModel(@Nullable ActionViewModel viewModel);

    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    public final Button actionButton;

    @Bindable
    public ActionViewModel viewModel;

}
