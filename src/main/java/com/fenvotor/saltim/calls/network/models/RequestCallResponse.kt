/*
 * Holds the room and call id returned for a call request.
 */
package com.fenvotor.saltim.calls.network.models

data class RequestCallResponse(
    val room: String,
    val callId: String
)
