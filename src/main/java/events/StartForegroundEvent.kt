package events

import android.app.Notification

/** A call is in progress; CallManager runs in the foreground with [notification]. */
class StartForegroundEvent(val notification: Notification)
