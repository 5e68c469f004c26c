/*
 * Tests three parts of the scan under Robolectric: Scanner.apply, which compares a stored Rec with
 * a new Scanner.Result and turns the difference into Store events and notifications;
 * runListingChecks, which asks Play for listings of apps with no known installer and records the
 * answers in Store.listingChecks; and Store's save, reload and sign-out. Store and
 * PlayStandIn.apps are shared objects, so the helpers set the Rec or listing answer they need
 * before each act instead of relying on earlier state. Alerts are read back from the shadow
 * NotificationManager.
 */
package com.pelsanex.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Change detection, the listing-check limiter and the store the scan writes to. */
@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val chat = AppEntry("com.example.chat", "Chat", "5.1.0", DetectionState.PLAY, null)
    /**
     * Only status and version vary between cases; the reason is fixed to "r".
     */
    private fun result(status: Status?, version: String? = null) = Scanner.Result(status, version, reason = "r")
    private fun events() = Store.events.value.map { it.text }
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    /**
     * Reads each shown notification's body text (the android.text extra).
     */
    private fun alerts() = shadowOf(nm).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    /** Applies [from] then [to] as two later scans would, returning the new events. */
    private fun change(from: Status, to: Status): List<String> {
        // lastOpenAt is set 300_000 ms before now only when the old status is AVAILABLE, which is
        // what makes the AVAILABLE to FULL case report "filled in 5 min" (300_000 / 60_000 = 5).
        Store.putRec(chat.pkg, Rec(from, 0, lastOpenAt = if (from == Status.AVAILABLE) System.currentTimeMillis() - 300_000 else 0))
        val before = events().size
        Scanner.apply(ctx, chat, result(to), first = false)
        // The newest events come first (see the events().first() checks), so the new ones are the
        // first size-before entries; for example, 3 events before and 4 after gives take(1).
        return events().take(events().size - before)
    }

    @Test fun applyTurnsStateChangesIntoEventsAndAlerts() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The first record and a baseline scan raise nothing.
        Scanner.apply(ctx, chat, result(Status.FULL), first = false)
        // first = true marks a baseline scan, so FULL to AVAILABLE raises nothing here, though the
        // same change gives "Slot opened" below.
        Scanner.apply(ctx, chat, result(Status.AVAILABLE), first = true)
        assertTrue(events().isEmpty())
        assertEquals(listOf("Slot opened"), change(Status.FULL, Status.AVAILABLE))
        assertEquals(listOf("A slot just opened in the Chat beta"), alerts())
        assertEquals(listOf("Beta opened"), change(Status.NONE, Status.AVAILABLE))
        // Still one notification, so the "Beta opened" alert takes the place of the "Slot opened"
        // one rather than adding a second.
        assertEquals(listOf("The Chat beta is open to join"), alerts())
        assertEquals(listOf("Slot opened, filled in 5 min"), change(Status.AVAILABLE, Status.FULL))
        assertEquals(listOf("You joined the beta"), change(Status.FULL, Status.JOINED))
        assertEquals(listOf("Beta closed"), change(Status.AVAILABLE, Status.NONE))
        // A result of UNKNOWN raises no event.
        assertEquals(emptyList<String>(), change(Status.JOINED, Status.UNKNOWN))
        // No lastOpenAt is given here, so AVAILABLE to FULL is reported as "Beta filled up"
        // instead of with a fill time.
        Store.putRec(chat.pkg, Rec(Status.AVAILABLE, 0))
        Scanner.apply(ctx, chat, result(Status.FULL), first = false)
        assertEquals("Beta filled up", events().first())
        // Muted slots and unwatched apps get the event without an alert.
        nm.cancelAll()
        // Both mutes remain set for the rest of this test: slot alerts off, then the app
        // unwatched.
        Store.toggleSlots(chat.pkg)
        change(Status.FULL, Status.AVAILABLE)
        Store.setWatch(chat.pkg, false)
        change(Status.NONE, Status.AVAILABLE)
        assertTrue(alerts().isEmpty())
        // A new build on an unchanged status.
        Store.putRec(chat.pkg, Rec(Status.JOINED, 0, version = "1.0"))
        Scanner.apply(ctx, chat, result(Status.JOINED, "1.1"), first = false)
        assertEquals("New beta build 1.1", events().first())
    }

    /**
     * Each call builds new counters and a new list, so counts from one run never carry into the
     * next.
     */
    private fun state(apps: List<AppEntry>) = ListingScanState(
        AtomicInteger(), apps, AtomicInteger(), AtomicInteger(), AtomicInteger(),
        Collections.synchronizedList(mutableListOf()), AtomicInteger(),
    )
    /** [n] apps not installed by Play whose listing answers [code]. */
    private fun unresolved(n: Int, code: Int) = List(n) {
        // The fourth argument is the HTTP code the details page answers with; any code other than
        // 200 is sent with no body.
        PlayStandIn.apps["org.example.app$it"] = PlayStandIn.App("org.example.app$it", "App $it", null, code, "1", listOf("none"))
        AppEntry("org.example.app$it", "App $it", "1", null, null)
    }

    @Test fun listingChecksCacheAnswersAndStopOnBlockOrFailureStreak() = runBlocking {
        // Neither app comes from unresolved(); their listing answers come from the data
        // PlayStandIn.load read at start, which these asserts expect to be "no listing" for
        // sideload and "listed" for weather.
        val sideload = AppEntry("org.example.sideload", "Sideload Tool", "1.0.0", null, null)
        val weather = AppEntry("org.example.weather", "Weather", "4.4.0", null, null)
        var s = state(listOf(sideload, weather))
        runListingChecks(s)
        assertEquals(false, Store.listingChecks.value[sideload.pkg]?.exists)
        assertTrue(Store.recs.value[sideload.pkg].noListing())
        assertEquals(true, Store.listingChecks.value[weather.pkg]?.exists)
        // One completed check per app.
        assertEquals(2, s.doneCount.get())
        // A refused check stops the pool at once, without deferring the app.
        PlayStandIn.apps.getValue(weather.pkg).listing = 429
        s = state(listOf(weather) + unresolved(5, 200))
        runListingChecks(s)
        assertTrue(s.listingLimited); assertEquals("Google blocked request: HTTP 429", s.listingLimitedReason)
        assertFalse(weather in s.listingDeferred)
        // With 6 apps queued, fewer than 6 requests shows the pool stopped before asking all of
        // them.
        assertTrue(s.requestCount.get() < 6)
        // HTTP errors defer without counting; 12 network failures in a row trip the breaker.
        s = state(unresolved(15, 500))
        runListingChecks(s)
        assertFalse(s.listingTripped); assertEquals(15, s.listingDeferred.size)
        val port = System.getProperty("play.port")
        // route() reads play.port on each connection, so pointing it at port 1, where nothing
        // listens, turns every request into a network failure; the finally block puts the real
        // port back.
        System.setProperty("play.port", "1")
        try {
            s = state(unresolved(20, 200))
            runListingChecks(s)
        } finally { System.setProperty("play.port", port) }
        // The range leaves room for requests already under way when the twelfth failure in a row
        // is seen.
        assertTrue(s.listingTripped); assertTrue(s.requestCount.get() in 12..14)
    }

    @Test fun storeSavesAndLoadsAndSignOutWipesTheAccount() {
        Store.update { it.copy(intervalMin = 180, wifiOnly = true) }
        Store.putRec(chat.pkg, Rec(Status.FULL, 5, "1.0", 3, "why")); Store.finishScan(6)
        Store.addEvent(Event(1, chat.pkg, "Chat", "Slot opened"))
        Store.toggleWatch(chat.pkg); Store.toggleSlots(chat.pkg)
        Store.setProfile(Profile("Ada", null)); Store.setSignedIn(true)
        Store.putListingCheck("org.example.weather", true)
        // Clearing these in-memory values means the checks after init can pass only from what init
        // reads back from storage.
        Store.recs.value = emptyMap(); Store.events.value = emptyList(); Store.profile.value = null
        Store.init(ctx)
        assertEquals(180, Store.prefs.value.intervalMin); assertTrue(Store.prefs.value.wifiOnly)
        assertEquals(Rec(Status.FULL, 5, "1.0", 3, "why"), Store.recs.value[chat.pkg])
        assertEquals(listOf(Event(1, chat.pkg, "Chat", "Slot opened")), Store.events.value)
        assertFalse(Store.isWatched(chat.pkg)); assertTrue(chat.pkg in Store.slotOff.value)
        assertEquals("Ada", Store.profile.value?.name); assertTrue(Store.signedIn.value)
        assertEquals(true, Store.listingChecks.value["org.example.weather"]?.exists)
        assertEquals(6, Store.scanTotal.value)
        // Sign-out clears the account, records and last scan time but keeps the event history, as
        // the checks below show.
        Store.signOut()
        Store.init(ctx)
        assertFalse(Store.signedIn.value); assertNull(Store.profile.value)
        assertTrue(Store.recs.value.isEmpty()); assertEquals(0L, Store.lastScanAt.value)
        assertEquals(1, Store.events.value.size)
    }
}
