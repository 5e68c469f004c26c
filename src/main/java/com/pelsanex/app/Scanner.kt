/*
 * Checks each included app's Google Play testing page with the Play cookie saved in the WebView,
 * stores a per-app record, and turns status changes between scans into events and notifications.
 * scanAll holds a mutex for the whole run. It loads the app list, marks apps already known to have
 * no listing, and runs the per-app work through scanAllBlock on the IO dispatcher. Its finally
 * block always writes a scan report and releases the lock. fetch and listingCheck each follow
 * redirects by hand and sort the responses into blocked, sign-in, missing and error cases, and
 * apply compares a new Result with the previous record. Observers read progress and messages
 * through the MutableStateFlows.
 */
package com.pelsanex.app

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.jsoup.Jsoup

object Scanner {
    /**
     * Mobile Chrome user agent, sent on every request that openPlay opens.
     */
    private const val UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"

    /**
     * True from the start of a scan until the finally block of scanAll resets it; it is not set
     * when the lock or the cooldown check turns a scan away.
     */
    val running = MutableStateFlow(false)
    val done = MutableStateFlow(0)
    val total = MutableStateFlow(0)
    /**
     * User-facing note about the last scan; null clears it at the start of each run.
     */
    val message = MutableStateFlow<String?>(null)
    /** Current scan step, shown before the progress count. */
    val phase = MutableStateFlow("")
    /** Keeps scans from overlapping. */
    private val mutex = Mutex()

    /** Sets the shared progress from [counter], like the bump scanAll's checks use. */
    internal fun scanAllBump(counter: AtomicInteger) {
        // Publishes the counter's value after the increment, so the shown count is the number of
        // bumps made on that counter so far.
        done.value = counter.incrementAndGet()
    }

    fun progressText(): String {
        // Example: phase "Listing" with done 3 and total 10 gives "Listing · 3 of 10"; an empty
        // phase gives "Scanning 3 of 10".
        val prefix = if (phase.value.isNotEmpty()) "${phase.value} · " else "Scanning "
        return "${prefix}${done.value} of ${total.value}"
    }

    /** The testing endpoint this app's authenticated scan uses. */
    fun testingUrl(pkg: String) = "https://play.google.com/apps/testing/$pkg"

    private fun openPlay(url: String, cookie: String, connectMs: Int = 15_000, readMs: Int = 20_000) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are off so callers can see each Location and spot the sign-in host or the
            // /sorry/ challenge path before following it.
            instanceFollowRedirects = false
            connectTimeout = connectMs
            readTimeout = readMs
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            setRequestProperty("Cookie", cookie)
        }

    /** Whether currently included Play-derived inventory has a public listing. */
    internal fun listingCheck(pkg: String): Listing {
        // The public details page, with hl=en so the English challenge phrases below can match.
        var url = "https://play.google.com/store/apps/details?id=$pkg&hl=en"
        // Each pass either returns or follows one redirect through return@repeat; after three
        // redirects the loop ends and the method reports too many redirects.
        repeat(3) {
            val conn = openPlay(url, cookie = "", connectMs = 8_000, readMs = 10_000)
            val code = conn.responseCode
            // 403 and 429 mean Google refused the request outright, reported as Blocked rather
            // than a failure.
            if (code == 403 || code == 429) {
                conn.disconnect(); return Listing.Blocked("Google blocked request: HTTP $code")
            }
            if (code in 300..399) {
                // A relative Location is resolved against the current URL; a missing one ends the
                // check as a non-transient failure.
                url = conn.getHeaderField("Location")
                    ?.let { if (it.startsWith("http")) it else URL(URL(url), it).toString() }
                    ?: return Listing.Failed("Listing redirect without destination", false)
                conn.disconnect()
                // Checked after the URL has been resolved, so relative and absolute challenge
                // redirects are both caught.
                if (url.contains("/sorry/")) return Listing.Blocked("Google challenge page")
                val host = URL(url).host
                // Redirects that leave play.google.com are reported, not followed.
                if (host != "play.google.com") {
                    return Listing.Failed("Listing redirect to $host", false)
                }
                return@repeat
            }
            // 404 is the one response that proves there is no public listing.
            if (code == 404) { conn.disconnect(); return Listing.Missing }
            if (code >= 400) {
                conn.disconnect()
                return Listing.Failed("Play listing check returned HTTP $code", false)
            }
            // Reads at most the first 64K chars of the page.
            val html = conn.inputStream.bufferedReader().use { reader ->
                val buf = CharArray(65536)
                var len = 0
                // A single read may return fewer chars than asked, so reading repeats until end of
                // stream or until the 65536-char buffer is full.
                while (len < buf.size) {
                    val read = reader.read(buf, len, buf.size - len)
                    if (read < 0) break
                    len += read
                }
                String(buf, 0, len)
            }
            conn.disconnect()
            // Any non-error page without a challenge phrase counts as an existing listing.
            return if (html.lowercase().run { contains("unusual traffic") || contains("verify you're not a robot") })
                Listing.Blocked("Google challenge content") else Listing.Exists
        }
        return Listing.Failed("Listing check hit too many redirects", false)
    }

    /**
     * Outcome of one testing-page fetch. A null [status] means Play gave no verdict.
     */
    internal data class Result(
        val status: Status?,
        val version: String?,
        val authFail: Boolean = false,
        // Google explicitly blocked this request.
        val blocked: Boolean = false,
        val reason: String = "",
        val network: Boolean = false,
    )

    /**
     * Listing results: Exists and Missing are verdicts, while Blocked and Failed mean the check
     * gave none. Every Failed created in this object passes transient = false.
     */
    internal sealed interface Listing {
        object Exists : Listing
        object Missing : Listing
        class Failed(val reason: String, val transient: Boolean) : Listing
        class Blocked(val reason: String) : Listing
    }

    internal fun fetch(pkg: String, cookie: String): Result {
        var url = testingUrl(pkg)
        // `hl=en` pins the page language: the parser reads English phrases, and
        // a device in another locale would otherwise receive localized text.
        url += "?hl=en"
        // Allows up to six redirects within play.google.com; each pass returns a Result or follows
        // one redirect.
        repeat(6) {
            val conn = openPlay(url, cookie)
            val code = conn.responseCode
            if (code == 403 || code == 429) {
                conn.disconnect(); return Result(null, null, blocked = true, reason = "Google blocked request: HTTP $code")
            }
            if (code in 300..399) {
                // A redirect with no Location gives a null status without the blocked or authFail
                // flags.
                val loc = conn.getHeaderField("Location") ?: return Result(null, null, reason = "Redirect without destination")
                url = if (loc.startsWith("http")) loc else URL(URL(url), loc).toString()
                conn.disconnect()
                if (url.contains("/sorry/")) return Result(null, null, blocked = true, reason = "Google challenge page")
                val host = URL(url).host
                // A redirect to Google sign-in means the saved cookie no longer authenticates, so
                // authFail is set instead of a status.
                if (host == "accounts.google.com") return Result(null, null, authFail = true, reason = "Redirected to Google sign-in")
                if (host != "play.google.com") return Result(null, null, reason = "Unexpected redirect host: $host")
                return@repeat
            }
            if (code == 404) {
                conn.disconnect()
                // Unlike other errors, a 404 is taken as a definite NONE status, not as a missing
                // verdict.
                return Result(Status.NONE, null, reason = "Testing endpoint returned HTTP 404")
            }
            if (code >= 400) {
                conn.disconnect(); return Result(null, null, reason = "Testing endpoint returned HTTP $code")
            }
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // A tester's details page shows the beta build, which apply compares between scans.
            return parse(html).let { if (it.status == Status.JOINED) it.copy(version = listingVersion(pkg, cookie)) else it }
        }
        return Result(null, null, reason = "Too many redirects")
    }

    private fun parse(html: String): Result {
        // The challenge and sign-in text checks run only when the parser found no known state, so
        // a page that matches a state is never overridden. The challenge check comes first.
        val status = TestingPageParser.parse(html)
        val text = Jsoup.parse(html).text().lowercase()
        if (status == null && (text.contains("unusual traffic") || text.contains("verify you're not a robot"))) {
            return Result(null, null, blocked = true, reason = "Google challenge content")
        }
        if (status == null && (text.contains("sign in to continue") || text.contains("use your google account"))) {
            return Result(null, null, authFail = true, reason = "Sign-in page returned HTTP 200")
        }
        // The reason follows the status; any other value, null included, gets the unmatched-page
        // text.
        return Result(status, null, reason = when (status) {
            Status.AVAILABLE -> "Enabled tester enrollment action"
            Status.JOINED -> "Play confirms tester membership"
            Status.NONE -> "Play says unavailable or account not eligible"
            Status.FULL -> "Play says testing program full"
            else -> "HTTP 200 but page did not match a known state"
        })
    }

    /** Version shown on the app's Play listing, or null when it can't be read. */
    private fun listingVersion(pkg: String, cookie: String): String? = runCatching {
        // Uses the session cookie, unlike listingCheck. A non-200 response gives null, and
        // runCatching turns any exception from the connection or PlayVersion.parse into null.
        val conn = openPlay("https://play.google.com/store/apps/details?id=$pkg&hl=en", cookie)
        try {
            if (conn.responseCode == 200) {
                val html = conn.inputStream.bufferedReader().use { it.readText() }
                PlayVersion.parse(html)
            } else {
                null
            }
        } finally {
            // Runs on both paths, including when reading or parsing throws, before runCatching
            // sees the exception.
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Checks the testing page of every included app.
     *
     * @return false when another scan is running, checks are paused, no Play
     * session is saved, or the scan stopped before finishing.
     */
    suspend fun scanAll(ctx: Context): Boolean {
        // tryLock does not suspend, so a second caller gets false at once rather than waiting.
        if (!mutex.tryLock()) return false
        if (System.currentTimeMillis() < Store.cooldownUntil.value) {
            message.value = "Checks paused for one hour after a Google limit or challenge"
            // The lock is released here by hand because the try/finally that normally releases it
            // has not begun.
            mutex.unlock()
            return false
        }
        running.value = true
        message.value = null
        val start = System.currentTimeMillis()
        var attempted = 0
        // This default stays in the report if the scan throws or is cancelled before a real
        // summary is set.
        var summary = "Scan interrupted before completion"
        Store.reportScan("Scan running")
        var completed = false

        try {
        Apps.load(ctx)
        val targets = Apps.list.value
        // First scan with no prior data: every app is still checked, but nothing
        // already open is reported as news.
        val first = !Store.hasBaseline()
        val now = System.currentTimeMillis()
        // Unresolved apps whose negative listing check is still fresh get a NONE record now. This
        // happens before the cookie check, so it takes effect even when the scan stops for lack of
        // a session.
        targets.filter {
            it.rule == DetectionState.Inclusion.UNRESOLVED &&
                Store.listingFreshNegative(it.pkg, now)
        }.forEach { app ->
            Store.putRec(app.pkg, Rec(
                status = Status.NONE,
                checkedAt = now,
                reason = "No Play Store listing; excluded from beta checks",
            ))
        }
        // Saves those exclusion records before the session check below, which can end the run
        // early.
        Store.saveRecs()
        total.value = targets.size
        done.value = 0
        // A missing cookie becomes an empty string, so one isEmpty test covers both cases.
        val cookie = CookieManager.getInstance()
            .getCookie("https://play.google.com") ?: ""
        if (cookie.isEmpty() || !Store.signedIn.value) {
            summary = "No saved Play session cookie or sign-in flag"
            message.value = "Sign in to check betas"
            // Returning inside try still runs finally, which reports the run as Stopped with this
            // summary.
            return false
        }

        // These counters and Ref holders go to scanAllBlock, which writes its counts, flags and
        // stop reasons back through them for the summary below.
        val requests = AtomicInteger(0)
        val listingChecks = AtomicInteger(0)
        val retried = Ref.IntRef()
        val listingStoppedEarly = Ref.BooleanRef()
        val listingStopReason = Ref.ObjectRef<String>().apply { element = "" }
        // The three listing workers add to this list at the same time.
        val listingDeferred = Collections.synchronizedList(mutableListOf<AppEntry>())
        // Its size is reported as the number of final-pass apps.
        val finalPass = mutableListOf<AppEntry>()
        val progress = AtomicInteger(0)
        val listingNetworkStopped = Ref.BooleanRef()
        val unverified = Ref.IntRef()
        val reached = Ref.IntRef()
        val stopped = Ref.BooleanRef()
        val stopReason = Ref.ObjectRef<String?>()

        // All per-app network work runs on the IO dispatcher; scanAll suspends here until
        // scanAllBlock returns.
        withContext(Dispatchers.IO) {
            scanAllBlock(
                targets, progress, unverified, reached, HashMap(), retried, finalPass, stopped, now,
                listingStoppedEarly, listingNetworkStopped, requests, listingChecks, listingStopReason,
                listingDeferred, cookie, stopReason, ctx, first,
            )
        }
        attempted = reached.element
        // A stop without a reason keeps the earlier summary text.
        if (stopped.element) summary = stopReason.element ?: summary

        // When both flags are set, the early listing stop is the one reported.
        val listingSummary = when {
            listingStoppedEarly.element -> "Listing verification stopped early (${listingStopReason.element}); ${unverified.element} apps unverified this scan. "
            listingNetworkStopped.element -> "Listing checks stopped after 12 consecutive network failures; ${unverified.element} apps unverified this scan. "
            else -> ""
        }
        val stopSummary = if (stopped.element) summary else "Bounded retry pass complete"
        // Example: "Requests 40 (listing checks 5); apps retried 2; final-pass apps 1. Bounded
        // retry pass complete".
        summary = "Requests ${requests.get()} (listing checks ${listingChecks.get()}); apps retried ${retried.element}; final-pass apps ${finalPass.size}. $listingSummary$stopSummary"
        completed = !stopped.element

        // Only a scan that was not stopped calls finishScan and refreshes the persistent
        // notification; a stopped scan saves its partial records.
        if (!stopped.element) {
            Store.finishScan(targets.size)
            val unknownCount = targets.count { Store.recs.value[it.pkg]?.status == Status.UNKNOWN }
            val networkFailures = targets.count { Store.recs.value[it.pkg]?.status == Status.NETWORK }
            if (unknownCount + networkFailures > 0) {
                message.value = "Scan finished: $networkFailures network errors, $unknownCount unrecognized"
            }
            Notifier.updatePersistent(ctx)
        } else {
            Store.saveRecs()
        }
        return !stopped.element
        } finally {
            // The finally block runs after every exit once the lock is held: normal return, the
            // sign-in return, an exception or cancellation. It reads Apps.list again because
            // targets is not yet set if Apps.load threw.
            val apps = Apps.list.value
            val records = Store.recs.value
            // Counts apps whose record was written at or after the scan started, leaving out
            // no-listing records.
            val completedThisRun = apps.count {
                (records[it.pkg]?.checkedAt ?: 0L) >= start && !records[it.pkg].noListing()
            }
            val unknownCount = apps.count { records[it.pkg]?.status == Status.UNKNOWN }
            val networkFailures = apps.count { records[it.pkg]?.status == Status.NETWORK }
            val byPlayInstaller = apps.count {
                it.rule == DetectionState.Inclusion.PLAY_INSTALLER
            }
            val byPlayOwnership = apps.count {
                it.rule == DetectionState.Inclusion.PLAY_UPDATE_OWNER
            }
            val byListing = apps.count {
                it.rule == DetectionState.Inclusion.UNRESOLVED &&
                    Store.listingChecks.value[it.pkg]?.exists == true
            }
            val excluded = apps.count { records[it.pkg].noListing() }
            val report = buildString {
                append(if (completed) "Completed" else "Stopped")
                append(". Installed by Play ")
                append(byPlayInstaller)
                append("; updates managed by Play ")
                append(byPlayOwnership)
                append("; included via Play listing ")
                append(byListing)
                append("; no Play listing ")
                append(excluded)
                append("; apps attempted ")
                append(attempted)
                append("; results recorded ")
                append(completedThisRun)
                append("; unrecognized ")
                append(unknownCount)
                append("; network errors ")
                append(networkFailures)
                append(". ")
                // Only a scan that ran to the end without stopping gets the "All included apps
                // were attempted" prefix.
                append(
                    if (completed) "All included apps were attempted. $summary"
                    else summary
                )
            }
            Store.reportScan(report)
            Store.saveRecs()
            running.value = false
            phase.value = ""
            // Unlocks last, after the report, the save and the reset of running and phase.
            mutex.unlock()
        }
    }

    /**
     * Writes the new record first, then compares it with the previous one to decide which event to
     * add, if any.
     */
    internal fun apply(ctx: Context, app: AppEntry, r: Result, first: Boolean) {
        val now = System.currentTimeMillis()
        val prev = Store.recs.value[app.pkg]
        val status = DetectionState.fresh(r.status)

        // lastOpenAt records when the beta was last seen opening; the fill time
        // below is measured from it.
        val lastOpenAt = when {
            // Example: FULL then AVAILABLE sets lastOpenAt to now; AVAILABLE again keeps that
            // time; a later FULL keeps it too, so the time to fill can be measured from it.
            status == Status.AVAILABLE && prev?.status != Status.AVAILABLE -> now
            status == Status.AVAILABLE -> prev?.lastOpenAt ?: now
            // full/none: keep the baseline (filled in N min is computed from it)
            else -> prev?.lastOpenAt ?: 0L
        }
        Store.putRec(app.pkg, Rec(
            status,
            now,
            r.version,
            lastOpenAt,
            r.reason,
        ))
        // An app's first record sets the baseline and adds no event.
        if (prev == null) return
        // On a first scan or with an unchanged status, only a change between two known versions
        // adds an event.
        if (first || prev.status == status) {
            if (r.version != null && prev.version != null && r.version != prev.version) {
                Store.addEvent(Event(now, app.pkg, app.label, "New beta build ${r.version}"))
                if (Store.isWatched(app.pkg) && Store.prefs.value.notifyNew) {
                    Notifier.beta(ctx, app, "New beta build ${r.version}")
                }
            }
            return
        }

        val watched = Store.isWatched(app.pkg)
        when {
            // a full beta reopened
            status == Status.AVAILABLE && prev.status == Status.FULL -> {
                Store.addEvent(Event(now, app.pkg, app.label, "Slot opened"))
                if (watched && Store.prefs.value.notifySlots && app.pkg !in Store.slotOff.value)
                    Notifier.beta(ctx, app, "A slot just opened in the ${app.label} beta")
            }
            // beta newly opened
            status == Status.AVAILABLE -> {
                Store.addEvent(Event(now, app.pkg, app.label, "Beta opened"))
                if (watched && Store.prefs.value.notifyNew)
                    Notifier.beta(ctx, app, "The ${app.label} beta is open to join")
            }
            // an open beta filled up: report how long the slot stayed open
            status == Status.FULL && prev.status == Status.AVAILABLE -> {
                // Minutes since the beta opened, at least 1. Example: opened 30 s ago gives 0,
                // raised to 1. A lastOpenAt of 0 gives the plain "Beta filled up" text.
                val held = if (prev.lastOpenAt > 0)
                    ((now - prev.lastOpenAt) / 60000).coerceAtLeast(1) else null
                Store.addEvent(Event(now, app.pkg, app.label,
                    if (held != null) "Slot opened, filled in $held min" else "Beta filled up"))
            }
            // Any change into JOINED adds this event; the joined branch sends no notification.
            status == Status.JOINED ->
                Store.addEvent(Event(now, app.pkg, app.label, "You joined the beta"))
            // an open beta closed
            status == Status.NONE && prev.status == Status.AVAILABLE ->
                Store.addEvent(Event(now, app.pkg, app.label, "Beta closed"))
        }
    }

}
