package app.lockscreen;

import java.util.Date;

import app.ui.datetime.RelativeDateFormatter;
import timber.log.Timber;

/**
 * Holds the lock screen back while the app hands the screen to a picker, the camera or a
 * permission request, and while a call is in progress. Leaving the app in that state is not a
 * backgrounding: the auto-lock timestamp is not taken, and on return the app locks only when the
 * pause lasted longer than {@link #getTimeoutMs()}.
 */
public class LockScreenPauseService {

    /** How long a pause may last before the app locks on return. */
    public static final int PAUSE_TIMEOUT_MS = 60000;

    private final RelativeDateFormatter timeService;

    private boolean paused = false;

    private boolean callInProgress = false;

    /** When the current pause began, -1 while not paused. */
    private long pausedAt = -1L;

    public LockScreenPauseService(RelativeDateFormatter timeService) {
        this.timeService = timeService;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Starting a pause records its time; ending it clears the time.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        pausedAt = paused ? System.currentTimeMillis() : -1L;
        if (paused) {
            Timber.i("[LOCK-PAUSE] paused at %s", timeService.getTimestampFormat().format(new Date(pausedAt)));
        } else {
            Timber.i("[LOCK-PAUSE] pause cleared");
        }
    }

    public void setCallInProgress(boolean callInProgress) {
        this.callInProgress = callInProgress;
    }

    /**
     * True while a picker, camera or permission request has the screen, or a call is going on.
     */
    public boolean isMediaRequested() {
        return paused || callInProgress;
    }

    public long getPausedAt() {
        return pausedAt;
    }

    public int getTimeoutMs() {
        return PAUSE_TIMEOUT_MS;
    }
}
