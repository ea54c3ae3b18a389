/*
 * Abstract base binding with no views, no instance fields and no observed local fields, plus a
 * factory that inflates the fragment_settings layout.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class SimpleBaseBinding extends ViewDataBinding {

  public static final int DEFAULT_VALUE;

  static {
    DEFAULT_VALUE = 0;
  }

  public SimpleBaseBinding(Object localFieldCount, View boundView) {
    super(localFieldCount, boundView, 0);
  }

  @NonNull
  public static SimpleBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app's default DataBindingComponent; when attachToRoot is true the inflated view is
    // added to root, and the resulting binding is returned as a SimpleBaseBinding.
    return ViewDataBinding.<SimpleBaseBinding>inflateInternal(inflater, R.layout.fragment_settings, root, attachToRoot,
        DataBindingUtil.getDefaultComponent());
  }
}
