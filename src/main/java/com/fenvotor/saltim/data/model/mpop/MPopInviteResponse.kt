/*
 * Response payload wrapping one Invite under the invite field.
 */
package com.fenvotor.saltim.data.model.mpop

data class MPopInviteResponse(val invite: Invite)
