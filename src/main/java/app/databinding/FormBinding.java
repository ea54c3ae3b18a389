/*
 * Declares the binding for a two-input form with a save button, avatar image, title and subtitle,
 * backed by a BackupPasswordViewModel that a concrete subclass receives through setViewModel.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import viewmodel.BackupPasswordViewModel;

public abstract class FormBinding extends ViewDataBinding {
    public static final int DEFAULT_VALUE;

    public FormBinding(Object _bindingComponent, View _root
        , Button saveButton
        , EditText firstInput
        , EditText secondInput
        , ImageView avatarImage
        , TextView titleText
        , TextView subtitleText
    ) {
        // 3 is the number of observed-field slots the base class reserves, so a subclass's slot
        // ids must stay below 3.
        super(_bindingComponent, _root, 3);
        this.saveButton = saveButton;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.avatarImage = avatarImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    static {
        DEFAULT_VALUE = 0;
    }

    public abstract void setViewModel(@Nullable BackupPasswordViewModel viewModel);

    @NonNull
    public final Button saveButton;
    @NonNull
    public final EditText firstInput;
    @NonNull
    public final EditText secondInput;
    @NonNull
    public final ImageView avatarImage;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;

    @Bindable
    public BackupPasswordViewModel viewModel;

}
