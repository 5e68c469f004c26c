/*
 * Robolectric tests that launch MainActivity and drive it as a user would, through the Phone
 * helpers and PlayStandIn, then check Store flows, the unique "scan" work in WorkManager, posted
 * notifications, started activities and the clipboard. The tests share global objects such as
 * Store, Apps and PlayStandIn, so each test sets up the sign-in, records, events or prefs it needs
 * before acting. shows needs a whole screen line to match after trimming, while
 * Phone.screen(...).contains is used where only part of a line is known.
 */
package com.pelsanex.app

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.provider.Settings
import android.webkit.CookieManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per job, run through MainActivity and the stand-ins as a user runs the app. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The rule starts MainActivity before each test, so the launch-time setup has already run.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val app get() = rule.activity.application
    private fun tap(text: String) = Phone.tap(rule, text)
    /**
     * An exact trimmed line must match: "Chat" matches a line reading "Chat" but not one reading
     * "Chat (com.example.chat)".
     */
    private fun shows(text: String) = Phone.screen(rule).lines().any { it.trim() == text }
    /**
     * Each posted notification becomes "title: text", read from the android.title and android.text
     * extras.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}" }

    /** Signed in as the login screen leaves it: flag set, Play session cookie kept. */
    private fun signedIn() {
        // Sets the Play session cookie to PlayStandIn.session and then sets the signed-in flag.
        CookieManager.getInstance().setCookie("https://play.google.com", PlayStandIn.session)
        Store.setSignedIn(true)
        // Lets the UI recompose with the new sign-in state before the test goes on.
        rule.waitForIdle()
    }

    /**
     * The check time is now and the reason is "seen", so the detail page shows "Checked …: seen".
     */
    private fun rec(pkg: String, status: Status) = Store.putRec(pkg, Rec(status, System.currentTimeMillis(), reason = "seen"))

    /**
     * Launch should create exactly two channels ("beta" and "status") and one unique "scan" work.
     * The first back closes the open menu, and the second leaves the Notes detail page.
     */
    @Test fun launchShowsHomeTabsMenuAndBackLeavesDetail() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("beta", "status"), channels.toSet())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan").get().size)
        listOf("Beta Hunter", "Home", "Watching", "Settings").forEach { assertTrue(it, shows(it)) }
        Phone.menu(rule)
        assertTrue(shows("Sign in"))
        rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle()
        assertFalse(shows("Sign in"))
        tap("Notes")
        assertTrue(shows("App details"))
        rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle()
        assertTrue(shows("Beta Hunter"))
    }

    /**
     * Six apps and "last check never" before any scan. After Chat gets a FULL record, the "Full"
     * chip leaves Chat and hides Notes, and the search "cam" leaves Camera.
     */
    @Test fun homeListsInstalledAppsWithSearchFiltersAndCachedSnapshot() {
        listOf("Camera", "Chat", "Maps", "Notes", "Sideload Tool", "Weather").forEach { assertTrue(it, shows(it)) }
        assertTrue(shows("6 apps · last check never"))
        rec("com.example.chat", Status.FULL)
        tap("Full")
        assertTrue(shows("Chat")); assertFalse(shows("Notes"))
        tap("All")
        rule.onNodeWithText("Search apps").performTextInput("cam")
        rule.waitForIdle()
        assertTrue(shows("Camera")); assertFalse(shows("Chat"))
        // The in-memory list is emptied, and loadCached must bring all six apps back.
        Apps.list.value = emptyList()
        Apps.loadCached(app)
        assertEquals(6, Apps.list.value.size)
    }

    /**
     * Goes from the menu's Sign in to the home screen with a profile name, a non-empty avatar file
     * and the Play session cookie in place.
     */
    @Test fun signInGoesThroughCredentialManagerAndLoginPage() {
        Phone.menu(rule); tap("Sign in")
        assertTrue(Phone.run(rule) { Store.signedIn.value && shows("Beta Hunter") })
        assertEquals("Ada Tester", Store.profile.value?.name)
        assertTrue(File(Store.profile.value!!.photoPath!!).length() > 0)
        assertEquals(PlayStandIn.session, CookieManager.getInstance().getCookie("https://play.google.com"))
    }

    @Test fun loginScreenReadsNameAndAvatarFromAccountPageWhenNoProfile() {
        var done = false
        // Shows LoginScreen directly with an account and no profile, so the name and avatar must
        // come from the account page.
        rule.activity.setContent { LoginScreen("ada.tester@example.com") { done = true } }
        assertTrue(Phone.run(rule) { done })
        assertTrue(Store.signedIn.value)
        assertEquals("Ada Tester", Store.profile.value?.name)
        assertTrue(File(Store.profile.value!!.photoPath!!).exists())
    }

    /**
     * Sign-out must clear the flag, profile, Play cookie, avatar file and every record, and
     * Settings must then read "Not signed in".
     */
    @Test fun signOutClearsAccountCookiesAvatarAndRecords() {
        signedIn()
        val avatar = File(app.filesDir, "avatar.jpg").apply { writeText("x") }
        Store.setProfile(Profile("Ada Tester", avatar.path)); rec("com.example.chat", Status.FULL)
        tap("Settings"); tap("Sign out")
        assertTrue(Phone.run(rule) { !Store.signedIn.value })
        assertNull(Store.profile.value)
        assertNull(CookieManager.getInstance().getCookie("https://play.google.com"))
        assertFalse(avatar.exists())
        assertTrue(Store.recs.value.isEmpty())
        assertTrue(shows("Not signed in"))
    }

    /**
     * One scan records a status for each package. The report counts 4 apps installed by Play plus
     * 1 included via a Play listing, giving 5 attempted, and weather's reason shows a second
     * attempt.
     */
    @Test fun checkNowRecordsEachServedStateAndReports() {
        signedIn()
        Phone.scan(rule)
        val recs = Store.recs.value
        assertEquals(Status.NONE, recs["org.example.sideload"]?.status)
        assertTrue(recs["org.example.sideload"].noListing())
        assertEquals(Status.NONE, recs["com.example.notes"]?.status)
        assertEquals(Status.FULL, recs["com.example.chat"]?.status)
        assertEquals(Status.JOINED, recs["com.example.maps"]?.status)
        assertEquals("10.4.1", recs["com.example.maps"]?.version)
        assertEquals(Status.AVAILABLE, recs["com.example.camera"]?.status)
        assertTrue(recs["org.example.weather"]!!.reason.contains("attempts 2"))
        val report = Store.scanReport.value
        listOf("Completed", "Installed by Play 4", "included via Play listing 1", "no Play listing 1",
            "apps attempted 5", "apps retried 1").forEach { assertTrue(it, report.contains(it)) }
        // Camera is the only AVAILABLE app, so the home count reads 1.
        assertTrue(shows("1"))
    }

    @Test fun secondScanTurnsChangesIntoEventsAndNotifications() {
        // Notifications are posted only once POST_NOTIFICATIONS is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        Phone.scan(rule)
        // The first scan only sets a baseline, so it makes no events.
        assertTrue(Store.events.value.isEmpty())
        PlayStandIn.set("com.example.chat", "open"); PlayStandIn.set("com.example.camera", "full")
        PlayStandIn.apps.getValue("com.example.maps").version = "10.5.0"
        Phone.scan(rule)
        val events = Store.events.value.map { "${it.label}: ${it.text}" }
        // The second scan turns each changed answer and the new Maps version into events, and Chat
        // and Maps also become notifications.
        assertTrue(events.toString(), events.containsAll(listOf("Chat: Slot opened", "Camera: Slot opened, filled in 1 min", "Maps: New beta build 10.5.0")))
        assertTrue(notifications().containsAll(listOf("Chat: A slot just opened in the Chat beta", "Maps: New beta build 10.5.0")))
    }

    /**
     * A 429 answer must stop the scan, mark Chat UNKNOWN, put "HTTP 429" at the end of the report
     * and set a cooldown in the future.
     */
    @Test fun blockedAnswerStopsScanReportsAndPausesChecks() {
        signedIn()
        PlayStandIn.set("com.example.chat", "429")
        Phone.scan(rule)
        assertEquals(Status.UNKNOWN, Store.recs.value["com.example.chat"]?.status)
        assertTrue(Store.scanReport.value, Store.scanReport.value.startsWith("Stopped") && Store.scanReport.value.endsWith("HTTP 429"))
        assertTrue(Store.cooldownUntil.value > System.currentTimeMillis())
        // While the cooldown is ahead, scanAll returns false.
        assertFalse(runBlocking { Scanner.scanAll(app) })
        // A challenge page on another host stops the scan the same way.
        Store.cooldownUntil.value = 0L; PlayStandIn.set("com.example.chat", "sorry")
        Phone.scan(rule)
        assertTrue(Store.scanReport.value, Store.scanReport.value.startsWith("Stopped") && Store.scanReport.value.endsWith("Google challenge page"))
    }

    /**
     * A watched app with an event shows under "Recent alerts". Tapping Mute adds its package to
     * slotOff, and turning off watchAll leaves nothing watched here.
     */
    @Test fun watchingShowsWatchedAppsMuteAlertsAndEmptyState() {
        rec("com.example.chat", Status.AVAILABLE)
        Store.addEvent(Event(System.currentTimeMillis(), "com.example.chat", "Chat", "Slot opened"))
        tap("Watching")
        assertTrue(shows("Recent alerts")); assertTrue(shows("Slot opened · just now"))
        tap("Open")
        assertTrue(shows("Chat")); assertFalse(shows("Notes"))
        rule.onAllNodesWithContentDescription("Mute").onFirst().performClick()
        assertTrue("com.example.chat" in Store.slotOff.value)
        Store.update { it.copy(watchAll = false) }
        rule.waitForIdle()
        assertFalse(shows("Chat")); assertTrue(Phone.screen(rule).contains("Nothing watched yet"))
    }

    /**
     * Detail shows Chat's badge, version and history. Chat starts watched and the switch unwatches
     * it, and the two buttons start the Play details link and app-details settings.
     */
    @Test fun detailShowsStatusHistoryWatchToggleAndOpensPlayAndAppInfo() {
        rec("com.example.chat", Status.FULL)
        Store.addEvent(Event(System.currentTimeMillis(), "com.example.chat", "Chat", "Beta filled up"))
        tap("Chat")
        listOf("Full", "Version 5.1.0", "Beta filled up · just now").forEach { assertTrue(it, shows(it)) }
        assertTrue(Store.isWatched("com.example.chat"))
        tap("Watch this app")
        assertFalse(Store.isWatched("com.example.chat"))
        tap("Open in Play Store")
        assertEquals("https://play.google.com/store/apps/details?id=com.example.chat", shadowOf(app).nextStartedActivity.dataString)
        tap("Open app info")
        val info = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
    }

    /**
     * Picking 15 min opens the consent dialog. The first time, "Use hourly checks" saves 60; the
     * second time, "15 min checks" keeps 15 and records consent.
     */
    @Test fun settingsControlsSaveAndReschedule() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        tap("Settings")
        tap("15 min")
        assertTrue(shows("Background check frequency"))
        tap("Use hourly checks")
        assertEquals(60, Store.prefs.value.intervalMin)
        tap("15 min"); tap("15 min checks")
        assertTrue(Store.fastChecksAllowed()); assertEquals(15, Store.prefs.value.intervalMin)
        tap("Wi-Fi only")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan").get().single()
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)
        // 15 minutes gives 15 × 60,000 = 900,000 ms as the repeat interval.
        assertEquals(15 * 60_000L, work.periodicityInfo?.repeatIntervalMillis)
        tap("Persistent status")
        // Persistent status on posts the count notification, which reads 0 apps scanned because no
        // scan has run; turning it off removes it.
        assertTrue(notifications().contains("No open betas confirmed: 0 apps scanned"))
        tap("Persistent status")
        assertTrue(notifications().isEmpty())
        tap("How detection works")
        assertTrue(Phone.screen(rule).contains("Each app that Play installed"))
    }

    /**
     * Runs ScanWorker.doWork directly: it must succeed, leave a record for each of the 6 apps, and
     * keep the unique "scan" work enqueued.
     */
    @Test fun periodicWorkerRunsAScan() {
        signedIn()
        Store.update { it.copy(intervalMin = 60) }
        val result = runBlocking { TestListenableWorkerBuilder<ScanWorker>(app).build().doWork() }
        assertTrue(result is androidx.work.ListenableWorker.Result.Success)
        assertEquals(6, Store.recs.value.size)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan").get().single().state == WorkInfo.State.ENQUEUED)
    }

    @Test fun persistentNotificationCountsOpenBetas() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Store.update { it.copy(persistent = true) }
        rec("com.example.chat", Status.AVAILABLE); rec("com.example.camera", Status.AVAILABLE)
        Notifier.updatePersistent(app)
        // Two AVAILABLE records make the persistent notification open with "2 betas available to
        // join".
        assertTrue(notifications().single().startsWith("2 betas available to join"))
    }

    /**
     * The copied report must hold both the saved scan report and an app line in "label (package)"
     * form.
     */
    @Test fun diagnosticsDialogShowsReportAndCopies() {
        Store.reportScan("Completed. Installed by Play 4")
        tap("Settings"); tap("Scan diagnostics")
        assertTrue(Phone.screen(rule).contains("Completed. Installed by Play 4"))
        tap("Copy report")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("Completed. Installed by Play 4") && clip.contains("Chat (com.example.chat)"))
        assertTrue(shows("Copied"))
    }
}
