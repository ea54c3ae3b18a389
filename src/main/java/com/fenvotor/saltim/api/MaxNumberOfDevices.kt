/*
 * Reads the maximum_number_of_devices JSON key into maxAllowedDevices.
 */
package com.fenvotor.saltim.api

import androidx.compose.runtime.internal.StabilityInferred
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * When the key is absent, the value stays at its default of 1.
 */
@StabilityInferred(parameters = 0)
class MaxNumberOfDevices (
    @JsonProperty("maximum_number_of_devices")
    internal var maxAllowedDevices: Int? = 1
)
