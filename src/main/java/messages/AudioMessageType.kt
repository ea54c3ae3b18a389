package messages

/**
 * The last element of an audio row's partial-update payload: what changed about its voice note.
 */
enum class AudioMessageType {
    /** The length of the voice note is known. */
    AUDIO_MAX,

    /** The voice note played on. */
    AUDIO_PROGRESS
}
