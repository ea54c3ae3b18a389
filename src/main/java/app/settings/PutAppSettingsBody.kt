/*
 * A Gson request body that carries one integer under the JSON key autoburn_ttl.
 */
package app.settings

import com.google.gson.annotations.SerializedName

data class PutAppSettingsBody(
    @field:SerializedName("autoburn_ttl")
    val autoburn_ttl: Int
)
