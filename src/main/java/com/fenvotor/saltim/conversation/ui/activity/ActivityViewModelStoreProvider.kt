/*
 * Adapts an activity to a () -> ViewModelStore that reads viewModelStore on each call, so it must
 * only be invoked once the activity is attached.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Provide [ComponentActivity]'s view model store.
 */
class ActivityViewModelStoreProvider(private val activity: ComponentActivity) :
        Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
