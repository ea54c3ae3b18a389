/*
 * Maps JSON key domain to a nullable String, default null.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class BrokerIxrolix(
    @JsonProperty(value = "domain")         internal var domain: String? = null
)
