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

import app.contacts.ContactDetails;

public abstract class DetailsBinding extends ViewDataBinding {

  public static final int DEFAULT_VALUE;

  /**
   * Nullable, and setViewModel accepts null.
   */
  @Bindable
  public ContactDetails mViewModel;

  @NonNull
  public final LinearLayout rootLayout5;
  @NonNull
  public final TextView infoView3;
  @NonNull
  public final ImageView avatarView2;
  @NonNull
  public final LinearLayout actionsLayout6;
  @NonNull
  public final TextView nameView7;
  @NonNull
  public final ProgressBar progressBar10;
  @NonNull
  public final Button endButton1;
  @NonNull
  public final TextView statusView8;
  @NonNull
  public final TextView titleView9;
  @NonNull
  public final TextView durationView4;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Fields are assigned by parameter name, not by the numeric suffix. Swapping two views of the
   * same type at the call site still compiles.
   */
  public DetailsBinding(Object localFieldCount, View boundView, LinearLayout rootLayout5,
      TextView infoView3, ImageView avatarView2, LinearLayout actionsLayout6, TextView nameView7,
      ProgressBar progressBar10, Button endButton1, TextView statusView8, TextView titleView9,
      TextView durationView4) {
    // Four observed local fields are reserved, more than the other base bindings here, which
    // reserve 0 or 1.
    super(localFieldCount, boundView, 4);
    this.rootLayout5 = rootLayout5;
    this.infoView3 = infoView3;
    this.avatarView2 = avatarView2;
    this.actionsLayout6 = actionsLayout6;
    this.nameView7 = nameView7;
    this.progressBar10 = progressBar10;
    this.endButton1 = endButton1;
    this.statusView8 = statusView8;
    this.titleView9 = titleView9;
    this.durationView4 = durationView4;
  }

  public abstract void setViewModel(@Nullable ContactDetails ViewModel);
}
