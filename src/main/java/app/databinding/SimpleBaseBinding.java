package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class SimpleBaseBinding extends ViewDataBinding {

  public static final int DEFAULT_VALUE;

  static {
    DEFAULT_VALUE = 0;
  }

  public SimpleBaseBinding(Object localFieldCount, View boundView) {
    // No observed local fields are reserved for subclasses.
    super(localFieldCount, boundView, 0);
  }
}
