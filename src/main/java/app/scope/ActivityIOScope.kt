/*
 * Each read of coroutineContext makes a fresh SupervisorJob on Dispatchers.IO.
 */
package app.scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ActivityIOScope : CoroutineScope {

    override val coroutineContext
        get() = SupervisorJob() + Dispatchers.IO
}
