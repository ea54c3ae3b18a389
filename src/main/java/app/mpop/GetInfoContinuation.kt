package app.mpop

import com.fenvotor.saltim.data.model.mpop.MPopInfoResponse
import retrofit2.Response
import kotlin.coroutines.Continuation

/**
 * The request that MPopRepository.getMPopInfo hands to getResult: this device's MPOP info from the
 * portal. completion is the caller's continuation in compiled form; callers pass null.
 */
class GetInfoContinuation(private val dataSource: MPopRemoteDataSource, completion: Continuation<*>?) : suspend () -> Response<MPopInfoResponse> {
    override suspend fun invoke() = dataSource.mPopApi.getInfo("${dataSource.baseUrl}/${dataSource.deviceService.getDeviceId()}/mpop")
}
