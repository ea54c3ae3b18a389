/*
 * Fetches the roster through RosterApi with the device ID and the stored roster ETag. Through
 * getResult from BaseDataSource, failures arrive as error results rather than exceptions.
 */
package com.fenvotor.saltim.api.datasource

import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.api.network.RosterApi
import javax.inject.Inject
import prefs.PreferenceStore
import roster.RosterBundle
import app.device.DeviceService
import app.device.PreferenceService

class RemoteDataSource @Inject constructor(
    private val rosterApi: RosterApi,
    private val deviceService: DeviceService,
    private val preferenceService: PreferenceService
) : BaseDataSource() {

    /**
     * Retrieve device ID for API calls
     */
    private fun getDeviceId() = deviceService.getDeviceId()

    private fun getRosterETag() =
        PreferenceStore.getString("roster_etag", "")

    /**
     * The device ID and ETag are read only when getResult invokes the lambda, so each refresh uses
     * current values.
     */
    suspend fun refreshRoster(): ApiResult<RosterBundle> = getResult {
        rosterApi.getRoster(getDeviceId(), getRosterETag())
    }

}
