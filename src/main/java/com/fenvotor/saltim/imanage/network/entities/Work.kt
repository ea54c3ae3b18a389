/*
 * Lists the available libraries alongside the preferred library's name as a string.
 */
package com.fenvotor.saltim.imanage.network.entities

data class Work(
    val libraries: List<Library>,
    val preferred_library: String
)
