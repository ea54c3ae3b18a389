package callevents;

/**
 * Whether the peer-to-peer call layer is idle: false from the moment a call rings or is taken on
 * this device.
 */
public final class CallEventsService {
    private static volatile boolean idle = true;

    private CallEventsService() {
    }

    public static boolean isIdle() {
        return idle;
    }

    public static void setIdle(boolean idle) {
        CallEventsService.idle = idle;
    }
}
