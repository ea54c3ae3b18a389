/*
 * Holds a stanza that has not been sent yet as a row with an id, the stanza's own id and its XML
 * text. It exposes its id through Identifiable<Long>. The static isEmpty asks the DAO from
 * DatabaseManager how many rows there are, and unlike the other entities this class has no
 * session-bound persistence methods.
 */
package com.fenvotor.saltim.db;

import model.Identifiable;

public final class UnsentStanza implements Identifiable<Long> {

    /**
     * Returns true if the unsent stanza table is empty.
     */
    public static boolean isEmpty() {
        // Runs a count query on every call, so it returns true only when no row exists at that
        // moment.
        return DatabaseManager.getUnsentStanzaDao().count() == 0L;
    }

    private Long id;

    /**
     * The message id we've set
     */
    private String stanza_id;

    /**
     * The message stanza, as XML
     */
    private String stanza_xml;

    public UnsentStanza(final Long id, final String stanza_id, final String stanza_xml) {
        this.id = id;
        this.stanza_id = stanza_id;
        this.stanza_xml = stanza_xml;
    }

    /**
     * Sets only the id; stanza_id and stanza_xml stay null.
     */
    public UnsentStanza(final Long id) {
        this.id = id;
    }

    public UnsentStanza() {
    }

    public String getStanza_id() {
        return this.stanza_id;
    }

    public String getStanza_xml() {
        return this.stanza_xml;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStanza_id(String stanza_id) {
        this.stanza_id = stanza_id;
    }

    public void setStanza_xml(String stanza_xml) {
        this.stanza_xml = stanza_xml;
    }

    @Override
    public String toString() {
        // Includes the full XML text, so the output grows with the size of the stanza.
        return "UnsentStanza{" +
                "id=" + id +
                ", stanza_id='" + stanza_id + '\'' +
                ", stanza_xml='" + stanza_xml + '\'' +
                '}';
    }
}
