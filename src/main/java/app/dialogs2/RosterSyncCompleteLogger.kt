/*
 * A singleton function object that works as a no-argument callback and writes one info log line.
 */
package app.dialogs2

import timber.log.Timber

object RosterSyncCompleteLogger : () -> Unit {
    override fun invoke() {
        Timber.i("Roster sync complete after burn all history")
    }
}
