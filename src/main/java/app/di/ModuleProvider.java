/*
 * Serves as the builder that receives the saved-state handle and the view model lifecycle before a
 * view model component is made. Both setters throw NullPointerException on null, discard the value
 * and return this builder so calls chain. build() wraps the stored app component and module in a
 * new ViewModelProvidersModule.
 */
package app.di;

import androidx.lifecycle.SavedStateHandle;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.internal.Preconditions;

public final class ModuleProvider implements ViewModelComponentBuilder {
    public final AppComponent component;
    public final ActivityModule module;

    public ModuleProvider(AppComponent component, ActivityModule module) {
        this.component = component;
        this.module = module;
    }

    @Override
    public ModuleProvider savedStateHandle(SavedStateHandle handle) {
        Preconditions.checkNotNull(handle);
        return this;
    }

    @Override
    public ModuleProvider viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        Preconditions.checkNotNull(viewModelLifecycle);
        return this;
    }

    /** Each view model request gets its own component over the same app component and module. */
    @Override
    public ViewModelProvidersModule build() {
        return new ViewModelProvidersModule(component, module);
    }
}
