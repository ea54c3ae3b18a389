/*
 * Starts a roster sync through the bundled RosterService and hands it RosterSyncCompleteLogger as
 * its callback.
 */
package app.dialogs2

internal suspend fun requestRosterCoroutine(
        dependencies: BurnLogsDependencies
) {
    dependencies.rosterService.syncRoster(RosterSyncCompleteLogger)
}
