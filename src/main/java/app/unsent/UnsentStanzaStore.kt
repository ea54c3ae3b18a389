package app.unsent

import com.fenvotor.saltim.db.DatabaseManager
import com.fenvotor.saltim.db.UnsentStanza
import com.fenvotor.saltim.db.UnsentStanzaDao
import org.jivesoftware.smack.packet.Stanza

/**
 * Stanzas sent but not yet acknowledged by the server, kept as XML so they can be sent again
 * after a lost connection.
 */
class UnsentStanzaStore {

    fun addStanza(stanza: Stanza) {
        DatabaseManager.getUnsentStanzaDao().insert(UnsentStanza(null, stanza.stanzaId, stanza.toXML().toString()))
    }

    fun removeStanza(stanzaId: String?) {
        DatabaseManager.getUnsentStanzaDao().queryBuilder()
            .where(UnsentStanzaDao.Properties.Stanza_id.eq(stanzaId))
            .buildDelete()
            .executeDeleteWithoutDetachingEntities()
    }
}
