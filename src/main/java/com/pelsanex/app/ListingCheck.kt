/*
 * Holds whether a listing exists and when it was checked.
 */
package com.pelsanex.app

data class ListingCheck(
    val exists: Boolean,
    val checkedAt: Long,
)
