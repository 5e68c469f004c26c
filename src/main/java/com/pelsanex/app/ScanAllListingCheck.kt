package com.pelsanex.app

import com.pelsanex.app.Scanner.Listing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Worker body for one slot of the concurrent listing-existence sub-pool
 * inside a scan-all batch. Pulls unchecked items off the shared cursor
 * until the queue drains or any worker sets a stop flag. `Exists`/`Missing`
 * are cached answers and reset the failure streak; only transient `Failed`
 * results count toward the streak. A streak of 12 consecutive transient
 * failures trips the breaker and stops further listing checks. A `Blocked`
 * response stops listing checks immediately.
 */
internal suspend fun checkListings(state: ListingScanState) {
    while (!state.listingLimited && !state.listingTripped) {
        // Each worker gets a distinct index. Indices past the end just end the loop, so counting
        // past the size is harmless.
        val i = state.cursor.getAndIncrement()
        if (i >= state.needsListing.size) break
        val e = state.needsListing[i]
        state.requestCount.incrementAndGet()
        state.listingChecksRun.incrementAndGet()
        when (val listing = runCatching { Scanner.listingCheck(e.pkg) }
            .getOrElse {
                // Rethrown so that cancelling the scope is not recorded as a failed check or
                // counted in the streak.
                if (it is CancellationException) throw it
                Listing.Failed(NetworkRetry.reason(it), NetworkRetry.transient(it))
            }) {
            is Listing.Exists -> {
                Store.putListingCheck(e.pkg, true)
                state.consecutiveFails.set(0)
                Scanner.scanAllBump(state.doneCount)
            }
            is Listing.Missing -> {
                Store.putListingCheck(e.pkg, false)
                // noListing() relies on this reason starting with "No Play Store listing", so the
                // wording must stay in step with it.
                Store.putRec(e.pkg, Rec(Status.NONE, System.currentTimeMillis(), reason = "No Play Store listing; excluded from beta checks"))
                state.consecutiveFails.set(0)
                Scanner.scanAllBump(state.doneCount)
            }
            is Listing.Blocked -> {
                // The item is not added to listingDeferred, unlike Failed.
                state.listingLimited = true
                state.listingLimitedReason = listing.reason
                Scanner.scanAllBump(state.doneCount)
                return
            }
            is Listing.Failed -> {
                // Deferred on every failure. A non-transient failure neither grows nor resets the
                // streak.
                state.listingDeferred += e
                Scanner.scanAllBump(state.doneCount)
                if (listing.transient && state.consecutiveFails.incrementAndGet() >= 12) {
                    state.listingTripped = true
                    return
                }
            }
        }
        // Each worker waits 700 ms between checks. The wait is skipped once a stop flag is set.
        if (!state.listingLimited && !state.listingTripped) delay(700)
    }
}
