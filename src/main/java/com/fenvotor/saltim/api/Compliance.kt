/*
 * Maps JSON key "key" to compliance_key, a required nullable String argument.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class Compliance (
    @JsonProperty(value = "key")            internal var compliance_key: String?
)
