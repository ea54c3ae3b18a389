package com.fenvotor.saltim.data.model.mpop

import h8.c_2

class MPopDevice(
    @c_2("id") val id: String,
    @c_2("alias") val alias: String?,
    @c_2("os") val os: String,
    @c_2("app_version") val appVersion: String,
    @c_2("app_id") val appId: String,
    @c_2("last_seen") val lastSeen: String,
    @c_2("installed_at") val installedAt: String
) {
    /**
     * Matching ignores case. Any other os value, including empty, is shown as iOS.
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
