/*
 * Holds a single invite key string, the payload wrapped by MPopInviteResponse.
 */
package com.fenvotor.saltim.data.model.mpop

class Invite(val key: String)
