package com.pelsanex.app

/**
 * Only status and checkedAt are required; the rest default to null, 0 and an empty reason.
 */
data class Rec(
    val status: Status,
    val checkedAt: Long,
    val version: String? = null,
    val lastOpenAt: Long = 0L,
    val reason: String = ""
)
