/*
 * Binds the JSON ttl key to a nullable Int that stays null when the key is absent.
 */
package com.fenvotor.saltim.api

import androidx.compose.runtime.internal.StabilityInferred
import com.fasterxml.jackson.annotation.JsonProperty

@StabilityInferred(parameters = 0)
data class RetentionPeriod(
    @JsonProperty( "ttl")
    internal var ttl: Int? = null,
)
