package app.settings

import h8.c_2

/**
 * Holds only autoburn_ttl; no other setting is carried by this body.
 */
data class PutAppSettingsBody(
    @field:c_2("autoburn_ttl")
    val autoburn_ttl: Int
)
