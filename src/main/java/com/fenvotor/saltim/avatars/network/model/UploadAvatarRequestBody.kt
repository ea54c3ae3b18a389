package com.fenvotor.saltim.avatars.network.model

/** A picture as base64 text; without one the picture is removed. */
data class UploadAvatarRequestBody(val image: String? = null)
