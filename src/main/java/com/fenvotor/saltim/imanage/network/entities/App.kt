/*
 * Holds a single string id; the generated equals, hashCode and copy depend on that id alone.
 */
package com.fenvotor.saltim.imanage.network.entities

data class App(val id: String)
