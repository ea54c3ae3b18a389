package com.fenvotor.saltim.db.exceptions;

/**
 * Thrown when a message looked up by its id has no stored row.
 */
public final class MessageDoesNotExistException extends Exception {

    public MessageDoesNotExistException(String message) {
        super(message);
    }
}
