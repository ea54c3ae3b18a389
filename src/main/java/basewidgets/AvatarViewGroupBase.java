/*
 * Injects at construction, so fields are filled before the view is used. The component manager
 * behind the injection is created on first request and kept.
 */
package basewidgets;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.FrameLayout;

import app.di.ViewInjectorBase;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Hilt base of AvatarViewGroup: fills its fields from the view component of the hosting activity as
 * soon as the view is constructed.
 */
public abstract class AvatarViewGroupBase extends FrameLayout implements GeneratedComponentManagerHolder {
  private ViewComponentManager componentManager;

  private boolean injected;

  public AvatarViewGroupBase(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // This runs inside this constructor, before the subclass's field initializers. An injected
    // field that has an initializer would be overwritten afterwards.
    inject();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ViewComponentManager componentManager() {
    if (componentManager == null) {
      componentManager = new ViewComponentManager(this, false);
    }
    return componentManager;
  }

  protected void inject() {
    // The flag makes any later call, such as one from a subclass, do nothing.
    if (!injected) {
      injected = true;
      ((ViewInjectorBase) generatedComponent()).injectView(this);
    }
  }
}
