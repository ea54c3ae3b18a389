package app.media

/**
 * One instance for the whole app, handed by the object graph to the file service, the camera
 * screen and the conversation screens. The conversations keep here the id of the message being
 * replied to (their replyService), so a reply survives leaving and reopening the screen.
 */
class CameraSettings {

    /** The packet id (or correlation id) of the message the next send replies to, if any. */
    var replyId: String? = null

    fun isReplying(): Boolean = replyId != null
}
