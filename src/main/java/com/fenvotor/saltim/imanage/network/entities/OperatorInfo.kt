/*
 * Same single-flag shape as LastUserInfo, but a separate, non-interchangeable type.
 */
package com.fenvotor.saltim.imanage.network.entities

data class OperatorInfo(
  val is_external: Boolean
)
