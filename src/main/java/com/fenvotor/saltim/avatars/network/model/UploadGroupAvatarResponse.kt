package com.fenvotor.saltim.avatars.network.model

/** The portal's answer to a group picture upload: "error" with a reason, or success. */
data class UploadGroupAvatarResponse(val status: String, val reason: String?)
