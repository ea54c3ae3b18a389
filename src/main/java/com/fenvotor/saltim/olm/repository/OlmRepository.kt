/*
 * Fetches a contact's one-time key through the remote data source, returning the response's data,
 * or null when it holds none.
 */
package com.fenvotor.saltim.olm.repository

import com.fenvotor.saltim.olm.model.OlmPreKeyGet
import com.fenvotor.saltim.olm.network.OlmRemoteDataSource

class OlmRepository(
    private val olmRemoteDataSource: OlmRemoteDataSource,
) {

    suspend fun getOtk(jid: String): OlmPreKeyGet? {
        return olmRemoteDataSource.getOtk(jid).data
    }

}
