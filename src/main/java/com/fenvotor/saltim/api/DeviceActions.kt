/*
 * Groups three optional nested JSON objects under their snake_case keys; each defaults to null, so
 * any may be absent.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class DeviceActions (
    @JsonProperty(value = "broker_ixrolix")       internal var broker_ixrolix: BrokerIxrolix?      = null,
    @JsonProperty(value = "force_new_prekeys")   internal var force_new_prekeys: ForceNewPreKeys? = null,
    @JsonProperty(value = "reset_passcode")      internal var reset_passcode: ResetPasscode?    = null
)
