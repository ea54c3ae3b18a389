/*
 * Request body that carries only the new alias string to send.
 */
package com.fenvotor.saltim.data.model.mpop

data class MPopSetInfoRequestBody(val alias: String)
