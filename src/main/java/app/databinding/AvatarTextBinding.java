/*
 * Declares the abstract binding for a layout with an image and a text view. It exposes three
 * bindable values: an icon drawable, a label string and a nullable selected flag. A concrete
 * subclass implements the setters that push these values into iconView and labelView.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class AvatarTextBinding extends ViewDataBinding {

  @Bindable
  public Drawable icon;
  @Bindable
  public String label;
  @Bindable
  public Boolean selected;

  @NonNull
  public final ImageView iconView;
  @NonNull
  public final TextView labelView;

  /**
   * The first argument goes to ViewDataBinding as its binding component, and the zero tells it
   * that this layout observes no local fields.
   */
  public AvatarTextBinding(Object localFieldCount, View boundView, ImageView iconView1,
      TextView labelView2) {
    super(localFieldCount, boundView, 0);
    this.iconView = iconView1;
    this.labelView = labelView2;
  }

  public abstract void setIcon(@Nullable Drawable icon);

  public abstract void setSelected(@Nullable Boolean selected);

  public abstract void setLabel(@Nullable String label);
}
