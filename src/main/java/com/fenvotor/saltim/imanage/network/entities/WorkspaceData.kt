/*
 * Gson fills this workspace list from the JSON "results" array.
 */
package com.fenvotor.saltim.imanage.network.entities

import com.google.gson.annotations.SerializedName

data class WorkspaceData(
    @field:SerializedName("results")
    val workspaces: List<Workspace>
)
