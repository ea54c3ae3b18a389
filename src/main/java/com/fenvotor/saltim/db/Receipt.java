package com.fenvotor.saltim.db;

import java.util.Date;

/**
 * A delivery receipt that arrived before its message was stored, kept by the message's packet id
 * until the message is saved. One row per message id.
 */
public final class Receipt {

    private Long id;

    private String messageId;

    private Date delivered;

    public Receipt(Long id, String messageId, Date delivered) {
        this.id = id;
        this.messageId = messageId;
        this.delivered = delivered;
    }

    public Receipt() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Date getDelivered() {
        return delivered;
    }

    public void setDelivered(Date delivered) {
        this.delivered = delivered;
    }
}
