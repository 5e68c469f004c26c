// Stand-in for the parts of the phone's system that Robolectric leaves to the caller: it starts
// the services the app asked to start (ScanService's foreground start is only recorded), drives
// the login WebView's engine stand-in, lets delayed main-thread work run, and reads the screen's
// text the way accessibility would. The start and the tests run the app through it.
package com.pelsanex.app

import android.app.Service
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Phone {
    private val services = mutableListOf<ServiceController<out Service>>()

    /** Runs the phone until [done] holds or [seconds] pass; false on timeout. */
    fun run(rule: AndroidComposeTestRule<*, *>, seconds: Int = 60, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            if (done()) return true
            step(rule)
            Thread.sleep(50)
        }
        return false
    }

    private fun step(rule: AndroidComposeTestRule<*, *>) {
        val app = rule.activity.application
        shadowOf(app).nextStartedService?.let { intent ->
            if (intent.component?.className == ScanService::class.java.name) {
                services += Robolectric.buildService(ScanService::class.java, intent).create().startCommand(0, 1)
            }
        }
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { it.destroy(); services -= it }
        rule.runOnUiThread {
            LoginBrowserStandIn.find(rule.activity.window.decorView)?.let { LoginBrowserStandIn.step(it) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Taps the first node showing [text], as accessibility does (the floating bar may cover it). */
    fun tap(rule: AndroidComposeTestRule<*, *>, text: String) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Opens the top bar's menu: its avatar is the clickable node nearest the top right. */
    fun menu(rule: AndroidComposeTestRule<*, *>) {
        val node = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top - it.boundsInRoot.right }
        rule.onNode(SemanticsMatcher("menu") { it.id == node.id }).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Check now from the menu, run until the scan service has finished. */
    fun scan(rule: AndroidComposeTestRule<*, *>) {
        menu(rule); tap(rule, "Check now")
        run(rule, 120) { scanDone() && shadowOf(rule.activity.application).peekNextStartedService() == null }
    }

    /** Whether a started scan has run to its end. */
    fun scanDone() = services.isEmpty() && !Scanner.running.value

    /** The text on screen, one line per node that shows any, windows and dialogs included. */
    fun screen(rule: AndroidComposeTestRule<*, *>): String = buildString {
        fun walk(n: SemanticsNode) {
            val c = n.config
            val parts = listOfNotNull(
                c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                c.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
                c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "[selected]" },
            )
            if (parts.isNotEmpty()) appendLine("  " + parts.joinToString(" "))
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }
}
