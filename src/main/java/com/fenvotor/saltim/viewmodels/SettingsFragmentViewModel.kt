package com.fenvotor.saltim.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.appsettings.AppSettingsRepository
import app.device.PreferenceService
import com.fenvotor.saltim.roster.service.RosterService
import kotlinx.coroutines.launch

/**
 * The settings screen's server actions (roster refresh, auto-burn change) and the policy flags
 * that decide which of its sections show.
 */
class SettingsFragmentViewModel(
    private val rosterService: RosterService,
    private val preferences: PreferenceService,
    private val appSettingsRepository: AppSettingsRepository,
) : ViewModel() {

    /** The sections follow the features the server enables. */
    inner class Flags {
        /** Chat, auto-burn and message rows: messaging is enabled. */
        fun isPopVisible() = preferences.isMessagesEnabled()

        /** Data usage also applies to broadcast channel media. */
        fun isPopDsbmVisible() = preferences.isBroadcastsEnabled()

        fun areCallTonesAvailable() = preferences.isCallsEnabled()
    }

    val flags = Flags()

    fun refreshRoster(onRefreshed: () -> Unit) = rosterService.syncRoster(onRefreshed)

    /** Tells the server the auto-burn setting changed at [updatedAt] (an ISO-8601 UTC time). */
    fun changeServerBurnValue(updatedAt: String) {
        viewModelScope.launch { appSettingsRepository.postAppSettings(updatedAt) }
    }
}
