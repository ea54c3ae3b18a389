package app.di;

import app.components.CreationExtras2;

/**
 * Pairs the app component with one activity module; it adds no behaviour of its own.
 */
public final class ModuleProvider implements CreationExtras2 {
    public final AppComponent component;
    public final ActivityModule module;

    public ModuleProvider(AppComponent component, ActivityModule module) {
        this.component = component;
        this.module = module;
    }
}
