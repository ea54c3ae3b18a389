package com.fenvotor.saltim.olm.api;

/**
 * The callback form of the one-time-key network operations.
 */
public final class OlmPreKeyManagerJava {

    private OlmPreKeyManagerJava() {
    }

    /** Told when a pre-key upload has finished, whether it succeeded or not. */
    public interface PreKeyNetworkOperation {
        void completed();
    }
}
