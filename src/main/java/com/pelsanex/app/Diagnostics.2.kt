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
    // Rebuilt only when report or recs changes. These keys are what refresh both the shown and the
    // copied text.
    val text = remember(report, recs) { Diagnostics.text() }
    Surface(shape = RoundedCornerShape(28.dp)) {
        Column(Modifier.padding(20.dp).fillMaxHeight(0.9f)) {
            Text("Scan diagnostics", fontSize = 22.sp)
            Text("Local only. Copy includes installed app names. Review before sending it to anyone.", fontSize = 12.sp)
            // weight(1f) gives the report the height left by the title and buttons, so the buttons
            // stay visible and the text scrolls.
            Text(text, modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 12.dp), fontSize = 12.sp)
            // Keyed on text so the click handler copies the current report, not the one captured
            // at first composition.
            val copy = remember(context, text) {
                {
                    context.getSystemService(Context.CLIPBOARD_SERVICE).let { service ->
                        (service as ClipboardManager).setPrimaryClip(
                            ClipData.newPlainText("Beta Hunter diagnostics", text)
                        )
                    }
                    // This flag has no key, so the label stays "Copied" while this content is
                    // composed, even after the text changes.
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
