/*
 * Abstract base for call-screen bindings that keep an included action-button binding and the root
 * ConstraintLayout.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class CallBaseBinding extends ViewDataBinding {

  @NonNull
  public final CallActionButtonsBinding actionButtons;
  @NonNull
  public final ConstraintLayout rootLayout;

  public CallBaseBinding(Object localFieldCount, View boundView, CallActionButtonsBinding childBinding0,
      ConstraintLayout rootLayout) {
    // Passes 1 as the observed local field count, which reserves slot 0 for the included action
    // buttons that IncomingCallBinding.onFieldChange listens to.
    super(localFieldCount, boundView, 1);
    this.actionButtons = childBinding0;
    this.rootLayout = rootLayout;
  }

}
