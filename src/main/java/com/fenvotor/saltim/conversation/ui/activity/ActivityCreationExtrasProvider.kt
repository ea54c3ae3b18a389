/*
 * Adapts an activity to a no-argument function that returns its default view model CreationExtras,
 * read fresh on every call.
 */
package com.fenvotor.saltim.conversation.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(private val activity: ComponentActivity) :
        Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return activity.defaultViewModelCreationExtras
    }
}
