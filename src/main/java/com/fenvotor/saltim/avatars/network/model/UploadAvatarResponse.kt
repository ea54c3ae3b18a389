package com.fenvotor.saltim.avatars.network.model

/** The portal's answer to a profile picture upload: "error" with a reason, or the picture's url. */
data class UploadAvatarResponse(val status: String, val reason: String?, val url: String?) {
    /** The address of the stored picture. */
    val image: String?
        get() = url
}
