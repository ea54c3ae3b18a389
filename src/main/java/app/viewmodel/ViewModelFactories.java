/*
 * Builds a ViewModelProviderFactory for an activity or a fragment. Each public method looks up a
 * component provider for its host through EntryPoints.get and takes its ComponentBundle. Both then
 * go through one shared path that passes the bundle's keys, the given delegate factory and the
 * bundle's entry point to the factory constructor.
 */
package app.viewmodel;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Set;

import app.collections.KeySet;
import app.components.CreationExtras2;
import app.entrypoints.EntryPoints;
import app.di.ModuleProvider;

public final class ViewModelFactories {
    public static ViewModelProviderFactory forActivity(
            ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
        // The cast needs EntryPoints.get to return an ActivityComponentProvider for this activity;
        // any other result throws ClassCastException.
        ComponentBundle componentBundle =
                ((ActivityComponentProvider) EntryPoints.get(ActivityComponentProvider.class, activity))
                        .getComponentBundle();
        return createViewModelProviderFactory(componentBundle, delegateFactory);
    }

    public static ViewModelProviderFactory forFragment(
            Fragment fragment, ViewModelProvider.Factory delegateFactory) {
        // Same lookup as forActivity, keyed by the fragment and cast to FragmentComponentProvider.
        ComponentBundle componentBundle =
                ((FragmentComponentProvider) EntryPoints.get(FragmentComponentProvider.class, fragment))
                        .getComponentBundle();
        return createViewModelProviderFactory(componentBundle, delegateFactory);
    }

    public interface ActivityComponentProvider {
        ComponentBundle getComponentBundle();
    }

    public interface FragmentComponentProvider {
        ComponentBundle getComponentBundle();
    }

    private static ViewModelProviderFactory createViewModelProviderFactory(
            ComponentBundle componentBundle, ViewModelProvider.Factory delegateFactory) {
        return new ViewModelProviderFactory(
                componentBundle.keys, delegateFactory, componentBundle.entryPoint);
    }

    public static final class ComponentBundle {
        public final Set<String> keys;
        public final CreationExtras2 entryPoint;

        /**
         * The KeySet and ModuleProvider are stored under the wider types Set<String> and
         * CreationExtras2, so users of the bundle see only those types.
         */
        public ComponentBundle(KeySet keys, ModuleProvider entryPoint) {
            this.keys = keys;
            this.entryPoint = entryPoint;
        }
    }
}
