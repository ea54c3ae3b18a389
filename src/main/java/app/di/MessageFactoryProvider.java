package app.di;

import android.view.View;

import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the component of one custom view of the activity whose component made this builder.
 * Hilt's ViewComponentManager asks for it through the activity component's viewComponentBuilder().
 */
public final class MessageFactoryProvider implements ViewComponentBuilder {
  private final AppComponent component;

  private final ActivityModule module;

  private final ActivityComponentImpl activityComponent;

  private View view;

  public MessageFactoryProvider(AppComponent component, ActivityModule module,
      ActivityComponentImpl activityComponent) {
    this.component = component;
    this.module = module;
    this.activityComponent = activityComponent;
  }

  @Override
  public MessageFactoryProvider view(View view) {
    this.view = Preconditions.checkNotNull(view);
    return this;
  }

  @Override
  public ViewMembersInjector build() {
    Preconditions.checkBuilderRequirement(view, View.class);
    return new ViewMembersInjector(component);
  }
}
