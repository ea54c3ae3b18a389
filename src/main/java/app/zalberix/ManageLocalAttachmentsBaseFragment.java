/*
 * Routes the context, the layout inflater and the view-model factory back to this fragment's Hilt
 * component. The context wrapper is built on the first attach and reused after that. The component
 * manager is built lazily by generatedComponent, which may run on any thread.
 */
package app.zalberix;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Hilt base of a fragment that has no injected fields, only view models: it owns the fragment's
 * component, wraps the contexts it hands out so lookups reach that component, and builds view
 * models with the graph's factory. ManageLocalAttachmentsFragment and the document-export
 * fragments (through BaseFragment2, BaseFragment3 and BackupDecrypter) extend it.
 */
public abstract class ManageLocalAttachmentsBaseFragment extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Volatile so that the double-checked creation in generatedComponent shows other threads a
     * fully built manager.
     */
    private volatile FragmentComponentManager componentManager;

    private final Object componentLock = new Object();

    private ContextWrapper componentContext;

    private boolean disableGetContextFix;

    public ManageLocalAttachmentsBaseFragment() {
    }

    public ManageLocalAttachmentsBaseFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initComponentContext();
    }

    private void initComponentContext() {
        // Only the first attach builds the wrapper; a later attach keeps it, along with the flag
        // read beside it.
        if (componentContext != null) {
            return;
        }
        componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
        disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }

    @Override
    public Context getContext() {
        // While detached the fragment reports no context, unless disableGetContextFix is set, in
        // which case the wrapper is still returned. Before the first attach that flag is still
        // false, so null is returned either way.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initComponentContext();
        return componentContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory creates the view models it knows and passes the others to the fragment's
        // default factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Views inflated here get a context wrapped around this fragment, so their own injection
        // can reach its component.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }
}
