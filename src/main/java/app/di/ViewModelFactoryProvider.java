package app.di;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the component of one fragment of the activity whose component made this builder. Hilt's
 * FragmentComponentManager asks for it through the activity component's fragmentComponentBuilder().
 */
public final class ViewModelFactoryProvider implements FragmentComponentBuilder {
  private final AppComponent component;

  private final ActivityModule module;

  private final ActivityComponentImpl activityComponent;

  private Fragment fragment;

  public ViewModelFactoryProvider(AppComponent component, ActivityModule module,
      ActivityComponentImpl activityComponent) {
    this.component = component;
    this.module = module;
    this.activityComponent = activityComponent;
  }

  @Override
  public ViewModelFactoryProvider fragment(Fragment fragment) {
    this.fragment = Preconditions.checkNotNull(fragment);
    return this;
  }

  @Override
  public FragmentComponentImpl build() {
    Preconditions.checkBuilderRequirement(fragment, Fragment.class);
    return new FragmentComponentImpl(component, module, activityComponent, fragment);
  }
}
