/*
 * Builds a plain-text scan report from current Store and Apps state and shows it in a dialog with
 * copy and close buttons. Diagnostics.text reads the scan summary, sign-in flag, last scan time
 * and cooldown, then adds one entry per listed app with its status, install sources, inclusion
 * basis and last attempt. DiagnosticsContent collects the report and records flows, regenerates
 * the text when they change, and copies it to the clipboard on request.
 */
package com.pelsanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

object Diagnostics {
    /**
     * Reads every value at call time, so the result is a snapshot; nothing here subscribes to
     * later changes.
     */
    fun text(): String = buildString {
        appendLine("Beta Hunter 1.1.3 diagnostics")
        appendLine(Store.scanReport.value)
        appendLine("Account saved: ${Store.signedIn.value}. This does not validate the current Play session.")
        appendLine(
            "Scan pace: signed-in testing-page requests are sequential, " +
                "at least 1 second apart. Anonymous Play listing checks run first in a small " +
                "parallel batch (3 workers, 700 ms apart each) to keep full scans fast. " +
                "Network failures: at most 3 attempts per app, with 2-second retry backoff " +
                "and one final pass after 5 seconds. No retries for login, challenge or HTTP errors. Listing-version lookups deferred."
        )
        appendLine(
            "All installed packages are enumerated, including preinstalled system apps. " +
                "An app is checked when Play installed it, Play owns its updates, " +
                "or a live Play Store listing was found for it. Apps with no Play listing " +
                "are excluded from beta checks; listing results are cached and re-verified after 7 days."
        )
        appendLine("Last completed scan: ${timeAgo(Store.lastScanAt.value)}")
        // Printed only while the cooldown end lies in the future; a zero or past timestamp adds
        // nothing.
        if (Store.cooldownUntil.value > System.currentTimeMillis()) {
            appendLine("Google limit/challenge cooldown active")
        }
        appendLine(
            "This report lists installed app names and install sources. " +
                "No cookies, tokens, account email or page bodies."
        )
        // Records and listing checks are looked up by package name; a missing record reports
        // UNCHECKED via DetectionState.status, and a missing check leaves unresolved apps
        // described as not verified.
        Apps.list.value.forEach { app ->
            val rec = Store.recs.value[app.pkg]
            val inclusion = DetectionState.inclusionBasis(
                app.rule, Store.listingChecks.value[app.pkg]
            )
            appendLine(
                "\n${app.label} (${app.pkg})\n" +
                    "${DetectionState.status(rec)} | installer=${app.installer ?: "unknown"} | " +
                    "update owner=${app.updateOwner ?: "unknown"} | inclusion: $inclusion"
            )
            appendLine(
                rec?.let {
                    // Records saved with an empty reason get a prompt to rescan instead of a blank
                    // line.
                    val reason = it.reason.ifEmpty {
                        "Reason not recorded by older version. Run one diagnostic scan."
                    }
                    "Attempt ${timeAgo(it.checkedAt)}: $reason"
                } ?: "Never checked"
            )
        }
    }
}

@Composable fun DiagnosticsDialog(onClose: () -> Unit) {
    Dialog(onDismissRequest = onClose) {
        DiagnosticsContent(onClose)
    }
}

@Composable fun DiagnosticsContent(onClose: () -> Unit) {
    val report by Store.scanReport.collectAsState()
    val recs by Store.recs.collectAsState()
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // Keyed only on the report and records, so changes to other values the text reads, such as
    // listing checks or the app list, appear only once one of these keys changes or the content is
    // composed again.
    val text = remember(report, recs) { Diagnostics.text() }
    Surface(shape = RoundedCornerShape(28.dp)) {
        Column(Modifier.padding(20.dp).fillMaxHeight(0.9f)) {
            Text("Scan diagnostics", fontSize = 22.sp)
            Text("Local only. Copy includes installed app names. Review before sending it to anyone.", fontSize = 12.sp)
            // The weight lets the report take the height left over by the headings and buttons and
            // scroll within it, which keeps the buttons on screen.
            Text(text, modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 12.dp), fontSize = 12.sp)
            // The click handler is rebuilt when the context or text changes, so it copies the text
            // currently shown; after a copy the button reads Copied while this content stays
            // composed.
            val copy = remember(context, text) {
                {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText("Beta Hunter diagnostics", text)
                    )
                    copied = true
                }
            }
            Button(onClick = copy, modifier = Modifier.fillMaxWidth()) {
                Text(if (copied) "Copied" else "Copy report")
            }
            FilledTonalButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Close") }
        }
    }
}
