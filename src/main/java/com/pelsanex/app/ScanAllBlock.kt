package com.pelsanex.app

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Scan "all" mode in two phases. Phase one checks Play listings of unresolved
 * apps; phase two runs beta lookups for apps that are included. Transient
 * network failures get a retry, and apps that still failed on the network are
 * swept once more at the end. Returns normally on completion or when an
 * auth failure or block stops the pass.
 */
@Suppress("LongParameterList")
internal suspend fun CoroutineScope.scanAllBlock(
    apps: List<AppEntry>, doneCount: AtomicInteger,
    phase1Skipped: Ref.IntRef, reached: Ref.IntRef,
    retryCounts: MutableMap<String, Int>, retriedApps: Ref.IntRef,
    stragglers: MutableList<AppEntry>, abort: Ref.BooleanRef, now: Long,
    listingLimited: Ref.BooleanRef, listingTripped: Ref.BooleanRef,
    requestCount: AtomicInteger, listingChecksRun: AtomicInteger,
    listingLimitedReason: Ref.ObjectRef<String>,
    listingDeferred: MutableList<AppEntry>, cookie: String,
    stopReason: Ref.ObjectRef<String?>, ctx: Context, first: Boolean
) {
    // ── Phase 1: listing checks ──
    // Only unresolved apps without a fresh negative or a known listing are
    // checked here; the beta lookups run afterwards in phase two.
    Scanner.phase.value = "Checking Play listings"
    val toCheck = apps.filter {
        it.rule == DetectionState.Inclusion.UNRESOLVED &&
            !Store.listingFreshNegative(it.pkg, now) &&
            // A known positive from an earlier pass is reused.
            Store.listingChecks.value[it.pkg]?.exists != true
    }
    Scanner.done.value = 0; doneCount.set(0); Scanner.total.value = toCheck.size
    val listingCursor = AtomicInteger(0)
    val consecutiveFails = AtomicInteger(0)
    // coroutineScope waits for every child started by the listing block before skipped apps are
    // counted.
    coroutineScope {
        listingCheckBlock(
            listingLimited, listingTripped, listingCursor, toCheck,
            requestCount, listingChecksRun, consecutiveFails, listingLimitedReason, listingDeferred,
            doneCount
        )
    }
    // Apps left without a listing result and not deferred count as skipped.
    phase1Skipped.element = toCheck.count {
        Store.listingChecks.value[it.pkg] == null && it !in listingDeferred
    }
    // Progress is set to full even if the listing phase stopped early, so it completes before
    // phase two resets it.
    Scanner.done.value = toCheck.size; doneCount.set(toCheck.size)
    // ── Phase 2: beta lookups on the fresh listing snapshot ──
    Scanner.phase.value = "Checking beta programs"
    // Deferred apps are kept. Their listing is checked again inside request.
    val scanList = apps.filter {
        it.rule != DetectionState.Inclusion.UNRESOLVED ||
            Store.listingChecks.value[it.pkg]?.exists == true ||
            it in listingDeferred
    }
    Scanner.done.value = 0; doneCount.set(0); Scanner.total.value = scanList.size
    fun record(app: AppEntry, r: Scanner.Result): Boolean {
        val attempts = retryCounts[app.pkg] ?: 1
        val inclusion = DetectionState.inclusionBasis(
            app.rule, Store.listingChecks.value[app.pkg]
        )
        // For example, "timeout; attempts 2; included: X".
        val annotated = r.copy(
            reason = r.reason + "; attempts $attempts; included: $inclusion"
        )
        // Auth failures and blocks are stored as UNKNOWN instead of being applied, and returning
        // false stops both loops.
        if (r.authFail || r.blocked) {
            Store.putRec(app.pkg, Rec(Status.UNKNOWN, System.currentTimeMillis(), reason = annotated.reason))
            Scanner.message.value = if (r.authFail) "Google session expired, sign in again"
            else "Google asked for a check, try later"
            // The stop reason keeps the bare reason, without the attempt and inclusion suffix.
            stopReason.element = r.reason
            if (r.blocked) Store.pauseChecks()
            abort.element = true
            return false
        }
        Scanner.apply(ctx, app, annotated, first); return true
    }
    val lookup: suspend (AppEntry) -> Scanner.Result = {
        request(retryCounts, requestCount, listingChecksRun, this, cookie, it)
    }
    for (app in scanList) {
        reached.element++
        var result = lookup(app)
        // The retry decision sees how many attempts this app has already used, so NetworkRetry can
        // limit repeats per app.
        if (NetworkRetry.shouldRetry(result.network, retryCounts[app.pkg] ?: 0)) {
            retriedApps.element++
            delay(NetworkRetry.INITIAL_BACKOFF_MS)
            result = lookup(app)
        }
        if (!record(app, result)) {
            // The app that stopped the pass still counts toward progress before the loop exits.
            Scanner.scanAllBump(doneCount)
            break
        }
        // Only apps that still failed on the network after the inline retry join the end-of-queue
        // sweep.
        if (result.network) stragglers += app
        Scanner.scanAllBump(doneCount)
    }
    // End-of-queue retry sweep for apps that failed transiently.
    if (abort.element || stragglers.isEmpty()) return
    delay(NetworkRetry.FINAL_PASS_BACKOFF_MS)
    for (app in stragglers) {
        // Counts carry over from the main loop, so apps that have used up their retries are
        // skipped here.
        if (!NetworkRetry.shouldRetry(true, retryCounts[app.pkg] ?: 0)) continue
        if (!record(app, lookup(app))) break
    }
}

/**
 * Runs the listing pool (three workers, 700 ms apart) over [toCheck] and copies its stop flags and
 * reason back into the caller's refs. The request counts and deferred list are shared as they are.
 */
@Suppress("LongParameterList")
private suspend fun CoroutineScope.listingCheckBlock(
    listingLimited: Ref.BooleanRef, listingTripped: Ref.BooleanRef, listingCursor: AtomicInteger,
    toCheck: List<AppEntry>, requestCount: AtomicInteger, listingChecksRun: AtomicInteger,
    consecutiveFails: AtomicInteger, listingLimitedReason: Ref.ObjectRef<String>,
    listingDeferred: MutableList<AppEntry>, doneCount: AtomicInteger,
) {
    val state = ListingScanState(
        listingCursor, toCheck, requestCount, listingChecksRun, consecutiveFails, listingDeferred, doneCount,
    )
    runListingChecks(state)
    listingLimited.element = state.listingLimited
    listingTripped.element = state.listingTripped
    state.listingLimitedReason?.let { listingLimitedReason.element = it }
}

// One request per app: an optional listing check, then the beta fetch, each
// followed by a 1s pause.
private suspend fun request(retryCounts: MutableMap<String, Int>, requestCount: AtomicInteger, listingChecksRun: AtomicInteger, scope: CoroutineScope, cookie: String, app: AppEntry): Scanner.Result {
    // This runs before any request, so the count covers every lookup, including ones that end at
    // the listing check. After the first lookup the app's count is 1.
    retryCounts[app.pkg] = (retryCounts[app.pkg] ?: 0) + 1
    // A cached listing is reused when it exists or was checked within 7 days.
    if (app.rule == DetectionState.Inclusion.UNRESOLVED) {
        val cached = Store.listingChecks.value[app.pkg]
        val fresh = cached != null &&
            (cached.exists || System.currentTimeMillis() - cached.checkedAt < Store.LISTING_RECHECK_MS)
        if (!fresh) {
            requestCount.incrementAndGet()
            listingChecksRun.incrementAndGet()
            // Cancellation is rethrown; other failures become a Failed listing.
            val listing = try {
                Scanner.listingCheck(app.pkg)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Scanner.Listing.Failed(
                    NetworkRetry.reason(t),
                    NetworkRetry.transient(t)
                )
            }
            // The pause runs before the result is handled, so it also applies on the Missing and
            // Blocked returns.
            delay(1_000)
            when (listing) {
                is Scanner.Listing.Exists -> Store.putListingCheck(app.pkg, true)
                is Scanner.Listing.Missing -> {
                    // No listing: remember it and exclude the app from beta checks.
                    Store.putListingCheck(app.pkg, false)
                    // Without a listing the beta fetch is skipped, so this lookup makes only one
                    // request.
                    return Scanner.Result(
                        Status.NONE, null,
                        reason = "No Play Store listing; excluded from beta checks"
                    )
                }
                is Scanner.Listing.Blocked ->
                    return Scanner.Result(null, null, blocked = true,
                        reason = listing.reason)
                // A transient failure is marked as network so the app can be retried.
                is Scanner.Listing.Failed -> return Scanner.Result(
                    status = if (listing.transient) Status.NETWORK
                        else Status.UNKNOWN,
                    version = null,
                    reason = "Play listing check: " + listing.reason,
                    network = listing.transient
                )
            }
        }
    }
    // The detail fetch for this app counts as a request too.
    requestCount.incrementAndGet()
    // Cancellation is rethrown so pausing or stopping still works.
    val result = try {
        Scanner.fetch(app.pkg, cookie)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Scanner.Result(
            status = if (NetworkRetry.transient(t)) Status.NETWORK
                else Status.UNKNOWN,
            version = null,
            reason = NetworkRetry.reason(t),
            network = NetworkRetry.transient(t)
        )
    }
    delay(1_000)
    return result
}
