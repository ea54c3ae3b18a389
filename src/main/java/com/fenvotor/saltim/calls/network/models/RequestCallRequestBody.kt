/*
 * Holds the list of jids sent as the body of a call request.
 */
package com.fenvotor.saltim.calls.network.models

data class RequestCallRequestBody(
    val jids: List<String>
)
