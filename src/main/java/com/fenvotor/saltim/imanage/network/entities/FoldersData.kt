/*
 * Immutable holder of twenty properties describing one folder: its ids, parent and workspace
 * links, owner, security strings and boolean flags.
 */
package com.fenvotor.saltim.imanage.network.entities

/**
 * Every property is non-null with no default, so all twenty must be supplied at construction, and
 * edit_date stays a raw String rather than a parsed date.
 */
data class FoldersData(
  val database: String,
  val default_security: String,
  val edit_date: String,
  val folder_type: String,
  val has_documents: Boolean,
  val has_subfolders: Boolean,
  val id: String,
  val inherited_default_security: String,
  val is_container_saved_search: Boolean,
  val is_content_saved_search: Boolean,
  val is_external: Boolean,
  val is_external_as_normal: Boolean,
  val name: String,
  val owner: String,
  val owner_description: String,
  val parent_id: String,
  val view_type: String,
  val workspace_id: String,
  val workspace_name: String,
  val wstype: String
)
