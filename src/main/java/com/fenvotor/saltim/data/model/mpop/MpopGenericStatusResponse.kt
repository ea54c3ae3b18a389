/*
 * Response holding a nullable status string, which may be null when absent.
 */
package com.fenvotor.saltim.data.model.mpop

data class MpopGenericStatusResponse(val status: String?)
