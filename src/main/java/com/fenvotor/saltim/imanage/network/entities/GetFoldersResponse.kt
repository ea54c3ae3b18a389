/*
 * Wraps a list of FoldersData elements under one data property.
 */
package com.fenvotor.saltim.imanage.network.entities

data class GetFoldersResponse(
  val data: List<FoldersData>
)
