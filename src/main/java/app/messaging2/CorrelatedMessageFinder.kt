package app.messaging2

import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.db.MessageDao
import app.messages.MessageRepository
import app.messaging.MpopService
import app.device.PreferenceService

/**
 * Utility to find correlated messages
 */

class CorrelatedMessageFinder(
    private val database: MessageRepository,
    private val preferenceService: PreferenceService,
    private val mpopService: MpopService
) {
    /**
     * Returns a list of [Message2] objects with the correlation ID [correlationId] whose related JID
     * is one of the MPop JIDs if MPop is enabled, or else all messages with that correlation ID.
     */
    fun findCorrelatedMessages(correlationId: String): List<Message2> {

        // If MPop is enabled, get any messages that match
        if (preferenceService.isMPopEnabled()) {

            val jids = mpopService.getMpopJids()

            // The two where() conditions are combined with AND. A message is kept only if it has
            // this correlation ID and its related JID is among the MPop JIDs.
            val query = database.messageDao.queryBuilder()
                .where(MessageDao.Properties.Correlation_id.eq(correlationId))
                .where(MessageDao.Properties.Related_jid.`in`(jids))

            // The query runs on each call, so results reflect the database at that moment.
            return query.list()
        } else {

            // MPop disabled so just get messages by correlation ID
            return database.getByCorrelationId(correlationId)
        }
    }
}
