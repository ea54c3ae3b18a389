/*
 * Follows the form of Hilt's generated fragment base. The component manager is created lazily and
 * only once. The context and layout inflater are wrapped with FragmentComponentManager's wrapper.
 * inject runs on the first onAttach only, so fields are set before subclasses use them, and
 * subclasses widen inject for their own types.
 */
package app.calls.ui

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.di.FragmentComponentImpl
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import fenvotor.com.saltim.R

/**
 * Hilt base of the calls tab (CallTabsFragment): shows the tabs and their pager (fragment_calls),
 * wraps the fragment's context and injects the fragment from the app's graph on first attach.
 */
abstract class CallsBaseFragment : Fragment(R.layout.fragment_calls), GeneratedComponentManager<Any> {

    private var contextWrapper: ContextWrapper? = null
    /**
     * Volatile together with the synchronized block in generatedComponent makes creation
     * double-checked, so concurrent callers share one manager.
     */
    @Volatile
    private var componentManager: FragmentComponentManager? = null
    /**
     * Keeps a second attach of the same fragment from injecting again.
     */
    private var injected = false

    override fun generatedComponent(): Any {
        val manager = componentManager ?: synchronized(this) {
            componentManager ?: FragmentComponentManager(this).also { componentManager = it }
        }
        return manager.generatedComponent()
    }

    override fun getContext(): Context? {
        // Before attach or after detach there is no base context, so no wrapper is made and null
        // is returned.
        if (super.getContext() == null) return null
        return contextWrapper ?: FragmentComponentManager.createContextWrapper(super.getContext(), this)
            .also { contextWrapper = it }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            inject(generatedComponent() as FragmentComponentImpl)
        }
    }

    /** Fills the fields of the calls fragments from the app's object graph. */
    open fun inject(component: FragmentComponentImpl) {
        // Only CallTabsFragment's fields are set here; any other subclass gets nothing unless it
        // overrides inject.
        if (this is CallTabsFragment) {
            burnService = component.component.conversationManager.get()
            callRepository = component.component.callRepository()
        }
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    /**
     * View models are created through Hilt's fragment factory, which wraps the default one.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)
}
