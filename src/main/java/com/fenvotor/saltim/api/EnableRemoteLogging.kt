/*
 * Maps enable_verbose_webrtc_logging to a nullable Boolean that defaults to false.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class EnableRemoteLogging (
    @JsonProperty(value = "enable_verbose_webrtc_logging")  internal var enable_verbose_webrtc_logging: Boolean? = false
)
