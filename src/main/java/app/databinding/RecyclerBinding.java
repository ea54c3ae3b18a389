/*
 * Abstract binding holding one RecyclerView; inflate builds it from the
 * fragment_imanage_workspaces layout.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class RecyclerBinding extends ViewDataBinding {
  public RecyclerBinding(Object _bindingComponent, View _root,
      RecyclerView recycler) {
    super(_bindingComponent, _root, 0);
    this.recycler = recycler;
  }

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public static RecyclerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and attach set to false mean the returned root is detached. The caller must
    // add it to a view hierarchy, and layout params from a parent are not applied.
    return ViewDataBinding.<RecyclerBinding>inflateInternal(inflater, R.layout.fragment_imanage_workspaces, null, false,
        DataBindingUtil.getDefaultComponent());
  }
}
