package collab

/** An invitation to collaborate arrived; the application shows a notification. */
class CollabInviteEvent
