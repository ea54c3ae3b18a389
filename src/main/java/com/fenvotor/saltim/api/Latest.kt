/*
 * Binds the url, min_version and version keys of a JSON object to nullable strings.
 */
package com.fenvotor.saltim.api

import androidx.compose.runtime.internal.StabilityInferred
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Absent keys stay null, and versions are kept as text.
 */
@StabilityInferred(parameters = 0)
data class Latest(
    @JsonProperty("url") internal var url: String? = null,
    @JsonProperty("min_version") internal var min_version: String? = null,
    @JsonProperty("version") internal var version: String? = null
)
