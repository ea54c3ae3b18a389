/*
 * Carries one user's account fields; UserInfoData holds it as a nullable user.
 */
package com.fenvotor.saltim.imanage.network.entities

data class User(
    val customer_id: Int,
    val email: String,
    val id: String,
    val name: String,
    val ssid: String,
    val user_type: String
)
