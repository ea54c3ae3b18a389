/*
 * Maps imanage_host and imanage_client_secret to host and secret; both constructor-required,
 * nullable.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class EnableImanage(
    @JsonProperty(value = "imanage_host")           internal var host: String?,
    @JsonProperty(value = "imanage_client_secret")  internal var secret: String?
)
