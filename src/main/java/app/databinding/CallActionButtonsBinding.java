/*
 * Declares the binding for an action-button layout: a ConstraintLayout root holding six nested
 * AvatarTextBinding buttons, plus a CallActionButtons view model and an enabled flag that a
 * concrete subclass receives through the two abstract setters.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.calls2.CallActionButtons;

public abstract class CallActionButtonsBinding extends ViewDataBinding {

    public CallActionButtonsBinding(Object _bindingComponent, View _root
        , ConstraintLayout rootLayout
        , AvatarTextBinding firstButton
        , AvatarTextBinding secondButton
        , AvatarTextBinding thirdButton
        , AvatarTextBinding fourthButton
        , AvatarTextBinding fifthButton
        , AvatarTextBinding sixthButton
    ) {
        // The base class sizes its table of observed fields from this count, so slot ids used by a
        // subclass must stay below 12.
        super(_bindingComponent, _root, 12);
        this.rootLayout = rootLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
    }

    public abstract void setViewModel(@Nullable CallActionButtons viewModel);
    public abstract void setEnabled(@Nullable Boolean enabled);

    @NonNull
    public final ConstraintLayout rootLayout;
    @NonNull
    public final AvatarTextBinding firstButton;
    @NonNull
    public final AvatarTextBinding secondButton;
    @NonNull
    public final AvatarTextBinding thirdButton;
    @NonNull
    public final AvatarTextBinding fourthButton;
    @NonNull
    public final AvatarTextBinding fifthButton;
    @NonNull
    public final AvatarTextBinding sixthButton;

    @Bindable
    public CallActionButtons viewModel;
    @Bindable
    public Boolean enabled;

}
