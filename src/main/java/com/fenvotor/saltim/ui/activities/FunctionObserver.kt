/*
 * Adapts a one-argument Kotlin function into a LiveData Observer. As a FunctionAdapter, it is
 * equal to any observer adapter that wraps an equal function, and its hash is that function's
 * hash.
 */
package com.fenvotor.saltim.ui.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T>,
    FunctionAdapter {
    override fun onChanged(item: T) {
        function(item)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter && function == other.functionDelegate

    override fun hashCode() = function.hashCode()
}
