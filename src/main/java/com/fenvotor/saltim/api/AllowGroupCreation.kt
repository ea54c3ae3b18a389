/*
 * Declares an empty class with no members, state or behavior.
 */
package com.fenvotor.saltim.api

class AllowGroupCreation
