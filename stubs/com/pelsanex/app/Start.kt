// The start for this machine, which has no phone: runs the app under Robolectric (the phone
// stand-in), App and MainActivity made by the framework's own path, with the stand-ins of this
// folder, and goes through the app's jobs the way a user would, printing what the screen shows
// after each step. Run by the README's start command.
package com.pelsanex.app

import android.content.ClipboardManager
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    private fun tap(text: String) = Phone.tap(rule, text)
    private fun menu() = Phone.menu(rule)
    private fun scan(step: String) {
        Phone.scan(rule)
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
