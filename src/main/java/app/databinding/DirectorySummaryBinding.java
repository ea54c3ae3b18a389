/*
 * Abstract binding with no variables that holds a RecyclerView and an IManageDirectorySummaryView,
 * both passed in by a subclass that maps them from its layout.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;

public abstract class DirectorySummaryBinding extends ViewDataBinding {
  public DirectorySummaryBinding(Object _bindingComponent, View _root,
      RecyclerView recycler, IManageDirectorySummaryView summaryView) {
    // Zero observable local fields are registered.
    super(_bindingComponent, _root, 0);
    this.recycler = recycler;
    this.summaryView = summaryView;
  }

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final IManageDirectorySummaryView summaryView;
}
