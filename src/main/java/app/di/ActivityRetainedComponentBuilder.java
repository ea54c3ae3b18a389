package app.di;

import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.internal.Preconditions;

/**
 * Builds the activity-retained component (ActivityModule) for one activity's retained scope. Hilt's
 * ActivityRetainedComponentManager asks for it through AppComponent.retainedComponentBuilder() and
 * keeps the result across configuration changes.
 */
public final class ActivityRetainedComponentBuilder
    implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
  private final AppComponent component;

  private SavedStateHandleHolder savedStateHandleHolder;

  public ActivityRetainedComponentBuilder(AppComponent component) {
    this.component = component;
  }

  @Override
  public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
    this.savedStateHandleHolder = Preconditions.checkNotNull(holder);
    return this;
  }

  @Override
  public ActivityModule build() {
    Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
    return new ActivityModule(component, savedStateHandleHolder);
  }
}
