// Stand-in for WebRTC's Logging (WebRTC media cannot run here): LS_VERBOSE sends the stand-in's call events to the debug log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_NONE }

    private static volatile Severity severity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }

    static void d(String tag, String message) {
        if (severity == Severity.LS_VERBOSE) {
            Log.d(tag, message);
        }
    }
}
