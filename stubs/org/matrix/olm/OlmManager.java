// Stand-in for the Olm library's OlmManager (the native Olm library cannot load here).
package org.matrix.olm;

public class OlmManager {
    public String getOlmLibVersion() {
        return "stand-in (javax.crypto)";
    }

    public String getVersion() {
        return "stand-in";
    }
}
