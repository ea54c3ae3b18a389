package app.groupinfo.dialogs

/** What another app shared into this one: a text or a file. */
enum class ShareMode {
    TEXT,
    FILE
}
