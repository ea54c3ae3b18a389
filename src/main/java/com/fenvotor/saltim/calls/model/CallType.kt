/*
 * Lists three call categories: all, missed and conference calls.
 */
package com.fenvotor.saltim.calls.model

enum class CallType {
    ALL,
    MISSED,
    CONFERENCE
}
