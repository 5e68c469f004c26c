// The start for this machine, which has no phone: runs the app under Robolectric (the phone
// stand-in), App and MainActivity made by the framework's own path, with the stand-ins of this
// folder, and goes through the app's jobs the way a user would, printing what the screen shows
// after each step. Run by the README's start command.
package com.pelsanex.app

import android.content.ClipboardManager
import android.app.NotificationManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(step: String) = println("\n== $step ==\n" + Phone.screen(rule).trimEnd())
    private fun tap(text: String) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
        // As accessibility clicks: the floating navigation bar may cover the row's centre.
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    /** The top bar's avatar, which opens the menu: the clickable node nearest the top right. */
    private fun menu() {
        val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top - it.boundsInRoot.right }
        rule.onNode(SemanticsMatcher("menu") { it.id == node.id }).performClick()
        rule.waitForIdle()
    }
    private fun scan(step: String) {
        menu(); tap("Check now")
        Phone.run(rule, 120) { Phone.scanDone() && rule.activity.application.let { shadowOf(it).peekNextStartedService() == null } }
        show(step)
        Store.recs.value.forEach { (pkg, r) -> println("  record $pkg: ${r.status} — ${r.reason}") }
        println("  report: ${Store.scanReport.value}")
        val nm = rule.activity.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("  notification: ${it.extras.getString("android.title")}: ${it.extras.getCharSequence("android.text")}")
        }
    }

    @Test fun run() {
        // The user allows notifications when the app asks at launch.
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        show("Launch")
        menu(); tap("Sign in")
        Phone.run(rule) { Store.signedIn.value && Phone.screen(rule).contains("Beta Hunter") }
        show("Signed in")
        println("  profile: ${Store.profile.value}; Play cookie: ${android.webkit.CookieManager.getInstance().getCookie("https://play.google.com")}")
        scan("Check now")
        tap("Notes"); show("App detail"); tap("Watch this app"); rule.activity.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle()
        show("Back from detail")
        PlayStandIn.set("com.example.chat", "open"); PlayStandIn.set("com.example.camera", "full")
        scan("Second check after Play changed")
        tap("Watching"); show("Watching")
        tap("Settings"); show("Settings")
        tap("15 min"); show("Fast interval asks"); tap("15 min checks")
        tap("Wi-Fi only"); tap("Persistent status")
        println("  prefs: ${Store.prefs.value}")
        WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("scan").get()
            .forEach { println("  work: ${it.state} ${it.constraints}") }
        PlayStandIn.set("com.example.maps", "429")
        tap("Home"); scan("Third check, Play answers 429")
        tap("Settings"); tap("Scan diagnostics"); show("Diagnostics"); tap("Copy report")
        println("  clipboard: " + rule.activity.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.lines()?.first())
        tap("Close"); tap("Sign out")
        Phone.run(rule) { !Store.signedIn.value }
        show("Signed out")
        println("  profile: ${Store.profile.value}; records: ${Store.recs.value.size}; Play cookie: ${android.webkit.CookieManager.getInstance().getCookie("https://play.google.com")}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
