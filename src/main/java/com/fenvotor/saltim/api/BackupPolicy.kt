/*
 * Maps JSON scheduled_frequency to a nullable Long, defaulting to null.
 */
package com.fenvotor.saltim.api

import com.fasterxml.jackson.annotation.JsonProperty

data class BackupPolicy(
    @JsonProperty(value = "scheduled_frequency") internal var backupScheduledFrequencySeconds : Long? = null
)
