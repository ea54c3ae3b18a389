/*
 * Wraps one WorkspaceData value, not a list, under data.
 */
package com.fenvotor.saltim.imanage.network.entities

data class GetWorkspacesResponse(
  val data: WorkspaceData
)
