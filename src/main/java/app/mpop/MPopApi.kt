package app.mpop

import com.fenvotor.saltim.data.model.mpop.MPopInfoResponse
import com.fenvotor.saltim.data.model.mpop.MPopInviteResponse
import com.fenvotor.saltim.data.model.mpop.MpopGenericStatusResponse
import jj.d0_2
import lj.f_2
import lj.o_2
import lj.y_2

/**
 * Every endpoint takes its complete URL as a parameter. The caller builds the host, device id and
 * path.
 */
interface MPopApi {

    @f_2
    suspend fun getInfo(@y_2 url: String): d0_2<MPopInfoResponse>

    @o_2
    suspend fun invite(@y_2 url: String): d0_2<MPopInviteResponse>

    @o_2
    suspend fun deactivate(@y_2 url: String): d0_2<MpopGenericStatusResponse>
}
