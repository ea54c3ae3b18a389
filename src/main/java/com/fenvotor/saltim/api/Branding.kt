/*
 * Maps JSON key image_url to a nullable String, default null.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class Branding (
    @JsonProperty(value="image_url") internal var image_url: String? = null
)
