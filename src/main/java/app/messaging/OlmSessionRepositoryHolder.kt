package app.messaging

import com.fenvotor.saltim.olm.data.OlmSessionRecordRepository

/**
 * Holds the OlmSessionRecordRepository
 */
class OlmSessionRepositoryHolder(
    val sessionRepository: OlmSessionRecordRepository
)
