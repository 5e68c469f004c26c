package com.pelsanex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Run the concurrent listing-existence sub-pool — a small pool of probe
 * workers (fixed at 3) pulling off the shared cursor. Each worker stops
 * once any worker sets a stop flag before grabbing its next item.
 */
suspend fun CoroutineScope.runListingChecks(state: ListingScanState) {
    // Three workers share one cursor, and this returns only after all of them have stopped.
    val checkers = List(3) { async { checkListings(state) } }
    checkers.forEach { it.await() }
}
