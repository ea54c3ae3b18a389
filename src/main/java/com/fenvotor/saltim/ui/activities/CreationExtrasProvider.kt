/*
 * Supplies the activity's default view model creation extras each time it is invoked, as a plain
 * function.
 */
package com.fenvotor.saltim.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(private val activity: ComponentActivity) :
    () -> CreationExtras {
    override fun invoke(): CreationExtras = activity.defaultViewModelCreationExtras
}
