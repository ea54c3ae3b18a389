package app.mpop

import com.fenvotor.saltim.data.model.mpop.MPopInviteResponse
import retrofit2.Response
import kotlin.coroutines.Continuation

/**
 * The request that MPopRepository.inviteDevice hands to getResult: a new device invite from the
 * portal. completion is the caller's continuation in compiled form; callers pass null.
 */
class InviteContinuation(private val dataSource: MPopRemoteDataSource, completion: Continuation<*>?) : suspend () -> Response<MPopInviteResponse> {
    override suspend fun invoke() = dataSource.mPopApi.invite("${dataSource.baseUrl}/${dataSource.deviceService.getDeviceId()}/mpop/invite")
}
