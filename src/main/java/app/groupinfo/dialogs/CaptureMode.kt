package app.groupinfo.dialogs

/** What the capture screen takes: a photo or a video. */
enum class CaptureMode {
    PHOTO,
    VIDEO
}
