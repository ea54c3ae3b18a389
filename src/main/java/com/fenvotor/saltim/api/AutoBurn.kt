/*
 * Maps JSON key ttl to a nullable Int, defaulting to -1.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class AutoBurn (
    @JsonProperty(value = "ttl")            internal var ttl: Int? = -1
)
