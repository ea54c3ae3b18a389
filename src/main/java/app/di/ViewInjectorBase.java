package app.di;

import android.view.View;

import com.fenvotor.saltim.ui.custom.AvatarViewGroup;
import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;
import com.fenvotor.saltim.ui.custom.SaltEditText;
import com.fenvotor.saltim.ui.custom.SaltTextView;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component of one custom view. ViewMembersInjector fills each view type's fields;
 * injectView picks the method for the view it is given.
 */
public abstract class ViewInjectorBase implements ViewComponent, GeneratedComponent {
  public abstract void injectNothing();

  public abstract void injectSummaryView(IManageDirectorySummaryView view);

  public abstract void injectEditText(SaltEditText view);

  public abstract void injectTextView(SaltTextView view);

  public abstract void injectAvatarView(AvatarViewGroup view);

  /** Fills the fields of the given view through the inject method of its own type. */
  public final void injectView(View view) {
    if (view instanceof IManageDirectorySummaryView) {
      injectSummaryView((IManageDirectorySummaryView) view);
    } else if (view instanceof SaltEditText) {
      injectEditText((SaltEditText) view);
    } else if (view instanceof SaltTextView) {
      injectTextView((SaltTextView) view);
    } else if (view instanceof AvatarViewGroup) {
      injectAvatarView((AvatarViewGroup) view);
    } else {
      injectNothing();
    }
  }
}
