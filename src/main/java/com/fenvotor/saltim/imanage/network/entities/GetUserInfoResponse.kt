/*
 * Wraps exactly one UserInfoData value under the data property.
 */
package com.fenvotor.saltim.imanage.network.entities

data class GetUserInfoResponse(
  val data: UserInfoData
)
