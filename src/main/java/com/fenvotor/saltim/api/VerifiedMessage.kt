package com.fenvotor.saltim.api

import org.json.JSONObject

/**
 * The verify endpoint's answer: status "error" with a reason, or the account's credentials (the
 * user part of the JID and its password) and the customer's display name.
 */
class VerifiedMessage(
    val status: String?,
    val reason: String?,
    val user: String? = null,
    val pass: String? = null,
    val customer: String? = null
) {
    constructor(json: JSONObject) : this(
        json.optString("status", ""),
        json.optString("reason", ""),
        json.optString("user", ""),
        json.optString("pass", ""),
        json.optString("customer", "")
    )
}
