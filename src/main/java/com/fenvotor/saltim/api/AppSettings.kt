/*
 * Maps JSON key autoburn_ttl to a nullable Int without default.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class AppSettings (
    @JsonProperty(value = "autoburn_ttl")   internal var autoBurnTtl: Int?
)
