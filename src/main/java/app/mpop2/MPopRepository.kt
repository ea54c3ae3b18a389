/*
 * Fetches MPOP device info and invite keys through the remote data source and turns each ApiResult
 * into a plain value, logging the outcome. Neither call throws on failure: an error status is only
 * logged, and a non-success status or a null payload falls through to an empty default.
 */
package app.mpop2

import androidx.compose.runtime.internal.StabilityInferred
import app.mpop.GetInfoContinuation
import app.mpop.InviteContinuation
import app.mpop.MPopRemoteDataSource
import com.fenvotor.saltim.api.model.ApiResult
import com.fenvotor.saltim.data.model.mpop.MPopDevice
import com.fenvotor.saltim.data.model.mpop.MPopInfoResponse
import com.fenvotor.saltim.data.model.mpop.MPopInviteResponse
import app.device.DeviceService
import timber.log.Timber

@StabilityInferred(parameters = 0)
class MPopRepository(
    val mPopRemoteDataSource: MPopRemoteDataSource,
    val deviceService: DeviceService,
) {
    suspend fun getMPopInfo(): List<MPopDevice> {
        val response = (mPopRemoteDataSource.getResult(GetInfoContinuation(mPopRemoteDataSource, null)) as ApiResult<*>)

        if (response.status === ApiResult.Status.SUCCESS) {
            val infoDto = response.data as MPopInfoResponse?

            if (infoDto != null) {
                Timber.i("Received ${infoDto.devices.size} devices")

                // The current device is sorted to the front of the list.
                return if (!infoDto.devices.isEmpty()) {
                    // DeviceIdComparator moves the device whose id matches this device's id to the
                    // front, and sortedWith is stable, so [A, B(own), C] becomes [B, A, C].
                    infoDto.devices.sortedWith(DeviceIdComparator(this)).toMutableList()
                } else {
                    infoDto.devices
                }
            }
        } else if (response.status === ApiResult.Status.ERROR) {
            Timber.e("Failed to request MPOP Info: ${response.message}")
        }

        // Reached on an error, on a status other than SUCCESS or ERROR, and on a null payload, so
        // callers cannot tell these apart from an empty device list.
        return ArrayList()
    }

    suspend fun inviteDevice(): String {
        val response = (mPopRemoteDataSource.getResult(InviteContinuation(mPopRemoteDataSource, null)) as ApiResult<*>)

        if (response.status === ApiResult.Status.SUCCESS) {
            val dto = response.data as MPopInviteResponse?

            if (dto != null) {
                Timber.i("Successfully requested device invite")
                return dto.invite.key
            }
        } else if (response.status === ApiResult.Status.ERROR) {
            Timber.e("Failed to request device invite: ${response.message}")
        }

        // An empty string stands for every failure case, so callers must treat "" as meaning there
        // is no invite key.
        return ""
    }
}
