package notifications

/** Asks the main screen to check the notification permission. */
class ShowNotificationDialogEvent
