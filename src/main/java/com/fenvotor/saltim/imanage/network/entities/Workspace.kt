/*
 * Describes one workspace's metadata, covering owner, security, flags, retention and version, with
 * dates kept as unparsed strings; WorkspaceData carries these as a list.
 */
package com.fenvotor.saltim.imanage.network.entities

data class Workspace(
    val create_date: String,
    val database: String,
    val default_security: String,
    val description: String,
    val document_number: Int,
    val edit_date: String,
    val has_subfolders: Boolean,
    val id: String,
    val is_declared: Boolean,
    val is_external: Boolean,
    val is_external_as_normal: Boolean,
    val is_hipaa: Boolean,
    val iwl: String,
    val name: String,
    val owner: String,
    val owner_description: String,
    val retain_days: Int,
    val version: Int,
    val wstype: String
)
