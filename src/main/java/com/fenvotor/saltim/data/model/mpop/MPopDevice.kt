/*
 * Gson-mapped record of one device, with each JSON key given by @SerializedName; displayOS turns
 * the raw os value into a user-facing label.
 */
package com.fenvotor.saltim.data.model.mpop

import com.google.gson.annotations.SerializedName

class MPopDevice(
    @SerializedName("id") val id: String,
    @SerializedName("alias") val alias: String?,
    @SerializedName("os") val os: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("app_id") val appId: String,
    @SerializedName("last_seen") val lastSeen: String,
    @SerializedName("installed_at") val installedAt: String
) {
    /**
     * The match ignores case, so "Android" and "android" both map to Android; any other os value,
     * including an empty one, falls through to iOS.
     */
    val displayOS: String get() = when(os.lowercase()) {
        "android" -> {
            "Android"
        }
        "macos" -> {
            "Desktop MacOS"
        }
        "windows" -> {
            "Desktop Windows"
        }
        else -> {
            "iOS"
        }
    }
}
