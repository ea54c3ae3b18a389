// Stand-in for the Olm library's OlmException (the native Olm library cannot load here).
package org.matrix.olm;

import java.io.IOException;

public class OlmException extends IOException {
    public OlmException(String message) {
        super(message);
    }

    public OlmException(String message, Throwable cause) {
        super(message, cause);
    }
}
