/*
 * Holds only the is_external flag, with no other fields.
 */
package com.fenvotor.saltim.imanage.network.entities

data class LastUserInfo(
  val is_external: Boolean
)
