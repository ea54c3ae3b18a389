/*
 * Response payload carrying the list of MPopDevice records under devices.
 */
package com.fenvotor.saltim.data.model.mpop

data class MPopInfoResponse(val devices: List<MPopDevice>)
