/*
 * Holds one JSON response object, with each property bound to its snake_case key through Jackson's
 * JsonProperty and nested objects mapped into HelloPolicy, Latest, DeviceActions and AppSettings.
 */
package com.fenvotor.saltim.api

import androidx.compose.runtime.internal.StabilityInferred
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Keys missing from the JSON keep the defaults: null for most fields, 0 for olm_otk_available and
 * false for allow_invites. The core_capabilities and actions lists have untyped elements, so
 * Jackson fills them with its generic maps, lists, strings or numbers.
 */
@StabilityInferred(parameters = 0)
data class Hello(
    @JsonProperty("status") internal var status: String? = null,
    @JsonProperty("customer") internal var customer: String? = null,
    @JsonProperty("olm_otk_available") internal var olm_otk_available: Int = 0,
    @JsonProperty("broker_domain") internal var broker_domain: String? = null,
    @JsonProperty("service_status") internal var service_status: String? = null,
    @JsonProperty("policy") internal var policy: HelloPolicy? = null,
    @JsonProperty("allow_invites") internal var allow_invites: Boolean = false,
    @JsonProperty("core_capabilities") internal var core_capabilities: ArrayList<Any>? = null,
    @JsonProperty("actions") internal var actions: ArrayList<Any>? = null,
    @JsonProperty("latest") internal var latest: Latest? = null,
    @JsonProperty("device_actions") internal var device_actions: DeviceActions? = null,
    @JsonProperty("uuid") internal val userUuid: String? = null,
    @JsonProperty("app_settings_updated_at") internal val userSettingsUpdatedAt: String? = null,
    @JsonProperty("app_settings") internal val appSettings: AppSettings? = null,
)
