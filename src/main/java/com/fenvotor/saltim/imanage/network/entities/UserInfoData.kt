/*
 * Bundles auth status, capabilities, versions, library settings and a user that may be null.
 */
package com.fenvotor.saltim.imanage.network.entities

data class UserInfoData(
    val app: App,
    val auth_status: String,
    val capabilities: List<String>,
    val dms_version: String,
    val user: User?,
    val versions: List<Version>,
    val work: Work
)
