package app.unsent

import app.chat.AutoDeleteFilter
import app.device.PreferenceService
import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.UnsentStanza
import com.fenvotor.saltim.db.UnsentStanzaDao
import org.jivesoftware.smack.packet.Stanza

/**
 * Stanzas sent but not yet acknowledged by the server, kept as XML so they can be sent again
 * after a lost connection.
 */
class UnsentStanzaStore(
    private val autoDeleteFilter: AutoDeleteFilter,
    private val preferenceService: PreferenceService
) {

    fun addStanza(stanza: Stanza) {
        DatabaseManager.getUnsentStanzaDao().insert(UnsentStanza(null, stanza.stanzaId, stanza.toXML().toString()))
    }

    fun removeStanza(stanzaId: String?) {
        DatabaseManager.getUnsentStanzaDao().queryBuilder()
            .where(UnsentStanzaDao.Properties.Stanza_id.eq(stanzaId))
            .buildDelete()
            .executeDeleteWithoutDetachingEntities()
    }

    /**
     * The stored stanzas to send again: every row that holds XML, none while stanza sending is
     * turned off in the developer settings.
     */
    fun getAllValidUnsentStanzas(): List<UnsentStanza> {
        if (preferenceService.isStanzaSendingDisabled()) return emptyList()
        return DatabaseManager.getUnsentStanzaDao().loadAll().filter { !it.stanza_xml.isNullOrEmpty() }
    }
}
