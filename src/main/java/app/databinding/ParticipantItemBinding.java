/*
 * Abstract binding with no variables that exposes four views of a participant row: an avatar
 * group, a check box, a root ConstraintLayout and a name TextView, all passed in by a subclass.
 */
package app.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

public abstract class ParticipantItemBinding extends ViewDataBinding {
  public ParticipantItemBinding(Object _bindingComponent, View _root,
      AvatarViewGroup avatarGroup, CheckBox checkBox, ConstraintLayout rootLayout,
      TextView nameText) {
    // Zero observable local fields are registered; the four views are stored as given.
    super(_bindingComponent, _root, 0);
    this.avatarGroup = avatarGroup;
    this.checkBox = checkBox;
    this.rootLayout = rootLayout;
    this.nameText = nameText;
  }

  @NonNull
  public final AvatarViewGroup avatarGroup;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView nameText;
}
