/*
 * One named component's version and URL, listed by UserInfoData's versions.
 */
package com.fenvotor.saltim.imanage.network.entities

data class Version(
    val name: String,
    val url: String,
    val version: String
)
