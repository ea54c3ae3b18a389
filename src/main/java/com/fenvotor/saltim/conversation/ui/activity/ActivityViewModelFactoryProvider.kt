/*
 * Lets code that expects a () -> ViewModelProvider.Factory get the activity's default factory
 * lazily; the activity is asked on each invocation, not at construction.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Provide [ComponentActivity]'s default view model provider factory.
 */
class ActivityViewModelFactoryProvider(private val activity: ComponentActivity) :
        Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
