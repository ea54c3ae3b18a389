/*
 * Groups a library's alias and type strings with one compatibility flag.
 */
package com.fenvotor.saltim.imanage.network.entities

data class Library(
  val alias: String,
  val is_classic_client_compatible: Boolean,
  val type: String
)
