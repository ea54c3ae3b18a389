package com.fenvotor.saltim.imanage.network.entities

import h8.c_2

/**
 * The annotation names "results", not the property name, so renaming workspaces leaves that string
 * unchanged.
 */
data class WorkspaceData(
    @field:c_2("results")
    val workspaces: List<Workspace>
)
