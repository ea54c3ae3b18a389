/*
 * Dismiss handler that closes the delete confirmation by setting the shared
 * `$confirmDelete$delegate` state back to false.
 */
package app.hilt

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ResetStateOnDismissLambda constructor(mutableState: MutableState<Boolean>) :
    Lambda<Unit>(0), Function0<Unit> {
    private val `$confirmDelete$delegate`: MutableState<Boolean>
    override fun invoke() {
        `$confirmDelete$delegate`.value = false
    }

    init {
        `$confirmDelete$delegate` = mutableState
    }
}
