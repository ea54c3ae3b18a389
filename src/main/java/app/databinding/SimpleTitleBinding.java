/*
 * Abstract binding with no variables that holds a row's ConstraintLayout and a title TextView.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class SimpleTitleBinding extends ViewDataBinding {
  public SimpleTitleBinding(Object _bindingComponent, View _root,
      ConstraintLayout rootLayout, TextView titleText) {
    super(_bindingComponent, _root, 0);
    // The parameters rootLayout and titleText are stored under the names rowLayout and nameText,
    // which subclasses use.
    this.rowLayout = rootLayout;
    this.nameText = titleText;
  }

  @NonNull
  public final ConstraintLayout rowLayout;

  @NonNull
  public final TextView nameText;
}
