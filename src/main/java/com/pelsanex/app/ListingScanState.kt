package com.pelsanex.app

import java.util.concurrent.atomic.AtomicInteger

/**
 * State shared by the concurrent listing-existence pool inside a scan-all
 * batch (see [checkListings] / [runListingChecks]). The counters and cursor
 * are atomics; `listingLimited/Tripped/Reason` are plain flags.
 */
class ListingScanState(
    val cursor: AtomicInteger,
    val needsListing: List<AppEntry>,
    val requestCount: AtomicInteger,
    val listingChecksRun: AtomicInteger,
    val consecutiveFails: AtomicInteger,
    val listingDeferred: MutableList<AppEntry>,
    val doneCount: AtomicInteger,
) {
    /**
     * Set by any worker and checked by every worker before it takes its next item; nothing here
     * resets them.
     */
    var listingLimited = false
    var listingTripped = false
    var listingLimitedReason: String? = null
}
