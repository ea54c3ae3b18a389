/*
 * Abstract binding for a contact details layout. It stores ten views passed in by a concrete
 * subclass. It also declares a bindable ContactDetails value, whose setter the subclass implements
 * to fill those views.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.viewmodel.ContactDetails;

public abstract class DetailsBinding extends ViewDataBinding {

  /**
   * Always 0, assigned in the static block below.
   */
  public static final int DEFAULT_VALUE;

  @Bindable
  public ContactDetails details;

  @NonNull
  public final LinearLayout rootLayout;
  @NonNull
  public final TextView infoView;
  @NonNull
  public final ImageView avatarView;
  @NonNull
  public final LinearLayout progressLayout;
  @NonNull
  public final TextView nameView;
  @NonNull
  public final ProgressBar progressBar;
  @NonNull
  public final Button endButton;
  @NonNull
  public final TextView statusView;
  @NonNull
  public final TextView titleView;
  @NonNull
  public final TextView durationView;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * The ten views arrive in a fixed order, and the sixth one, a LinearLayout, is stored as
   * progressLayout.
   */
  public DetailsBinding(Object localFieldCount, View boundView, LinearLayout rootLayout5,
      TextView infoView3, ImageView avatarView2, LinearLayout actionsLayout6, TextView nameView7,
      ProgressBar progressBar10, Button endButton1, TextView statusView8, TextView titleView9,
      TextView durationView4) {
    // Reserves four observed local fields for the subclass's bindings.
    super(localFieldCount, boundView, 4);
    this.rootLayout = rootLayout5;
    this.infoView = infoView3;
    this.avatarView = avatarView2;
    this.progressLayout = actionsLayout6;
    this.nameView = nameView7;
    this.progressBar = progressBar10;
    this.endButton = endButton1;
    this.statusView = statusView8;
    this.titleView = titleView9;
    this.durationView = durationView4;
  }

  public abstract void setDetails(@Nullable ContactDetails details);
}
