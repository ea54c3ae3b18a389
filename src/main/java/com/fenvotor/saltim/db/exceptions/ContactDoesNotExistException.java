package com.fenvotor.saltim.db.exceptions;

/**
 * Thrown when a jid has no stored contact where one is required.
 */
public final class ContactDoesNotExistException extends Exception {

    public ContactDoesNotExistException() {
        super("Contact does not exist");
    }
}
