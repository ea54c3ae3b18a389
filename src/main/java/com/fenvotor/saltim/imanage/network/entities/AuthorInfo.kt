/*
 * Wraps one Boolean, is_external; two instances are equal exactly when their flags match.
 */
package com.fenvotor.saltim.imanage.network.entities

data class AuthorInfo(val is_external: Boolean)
