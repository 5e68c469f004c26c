/*
 * Builds the app's Compose screens: a Home list of apps with an open-beta count, search and status
 * chips, a Watching list split into active and muted apps with recent alerts, a per-app Detail
 * page, and Settings. Every screen collects Apps.list and Store flows as state and gets each app's
 * status from DetectionState.status on its record, so a change in Store recomposes whatever shows
 * it. User actions write back through Store. Settings changes also re-run Scheduler.apply and
 * Notifier.updatePersistent. The caller owns the list state, the selected chip index and the
 * bottom padding and passes them in; each chip index selects an entry of statusFilters.
 */
package com.pelsanex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Filter chips shared by Home and Watching: a label and the statuses it keeps. */
private val statusFilters = listOf<Pair<String, (Status) -> Boolean>>(
    "All" to { true },
    "Open" to { it == Status.AVAILABLE },
    "Joined" to { it == Status.JOINED },
    "Full" to { it == Status.FULL },
)

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a Context that is not an Activity, which
 * Android otherwise rejects.
 */
private fun open(ctx: Context, intent: Intent) = ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * Sides and top are fixed, and the bottom comes from the caller so the last row can clear whatever
 * sits below the list.
 */
private fun listPadding(bottomPad: Dp) = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPad)

/**
 * The back button appears only when onBack is non-null. The title takes the width left over and is
 * cut to one line, and the avatar and the menu share one Box so the menu has an anchor.
 */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)?, onMenu: () -> Unit, menu: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onClick = onBack, content = backIcon)
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The avatar opens the menu, which anchors to it.
        Box { Avatar(onMenu); menu() }
    }
}

/** One app in a list: icon, name, last check and status; an open beta shows Join instead. */
@Composable
private fun AppRow(app: AppEntry, rec: Rec?, onOpen: (String) -> Unit, trailing: @Composable () -> Unit = {}) {
    val ctx = LocalContext.current
    // The status is derived from the record on each recomposition; no status is stored on the row.
    val status = DetectionState.status(rec)
    Surface(
        shape = RoundedCornerShape(16.dp), color = tile,
        modifier = Modifier.fillMaxWidth().clickable { onOpen(app.pkg) },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(app.pkg, 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(app.label, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // A missing record passes 0L as the check time.
                Text("Checked ${timeAgo(rec?.checkedAt ?: 0L)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Only an AVAILABLE status gets the Join button; every other status gets a badge. The
            // trailing slot follows either one, and WatchingScreen uses it for the mute button.
            if (status == Status.AVAILABLE) {
                // Joining also watches the app, so its later changes are alerted.
                FilledTonalButton(onClick = {
                    Store.setWatch(app.pkg, true)
                    open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(Scanner.testingUrl(app.pkg))))
                }, shapes = ButtonDefaults.shapes()) {
                    Text("Join")
                    moreIcon()
                }
            } else StatusBadge(status)
            trailing()
        }
    }
}

/**
 * Shows an event's label over its text and relative time; a tap passes the event's package to
 * onOpen, and DetailScreen passes a no-op.
 */
@Composable
private fun EventRow(e: Event, onOpen: (String) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = tile, modifier = Modifier.fillMaxWidth().clickable { onOpen(e.pkg) }) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(e.label, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text("${e.text} · ${timeAgo(e.ts)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/**
 * Home list: the header count covers all apps, while the rows are narrowed by search and by the
 * chip at homeFilter, which must index statusFilters (0 to 3) or the lookup throws.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    listState: LazyListState, searchQuery: String, onQuery: (String) -> Unit,
    homeFilter: Int, onFilter: (Int) -> Unit, onOpen: (String) -> Unit,
    refresh: () -> Unit, signIn: () -> Unit, bottomPad: Dp,
) {
    val apps by Apps.list.collectAsState()
    val recs by Store.recs.collectAsState()
    val signedIn by Store.signedIn.collectAsState()
    val running by Scanner.running.collectAsState()
    val lastScanAt by Store.lastScanAt.collectAsState()
    // openBetas counts over apps and not over shown, so searching or picking a chip never changes
    // the header number.
    val openBetas = apps.count { DetectionState.status(recs[it.pkg]) == Status.AVAILABLE }
    // Matching ignores case and checks both label and package, so "cam" finds Camera and
    // "com.example" finds every app whose package has it.
    val shown = apps.filter {
        (it.label.contains(searchQuery, true) || it.pkg.contains(searchQuery, true)) &&
            statusFilters[homeFilter].second(DetectionState.status(recs[it.pkg]))
    }
    // The spinner follows Scanner.running, so it ends when the scan ends, including a scan started
    // elsewhere.
    PullToRefreshBox(isRefreshing = running, onRefresh = refresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(state = listState, contentPadding = listPadding(bottomPad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CookieNumber(openBetas)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text("Open betas", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("${apps.size} apps · last check ${timeAgo(lastScanAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
            }
            // The sign-in button is only added while signed out.
            if (!signedIn) item {
                Button(onClick = signIn, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth(), content = signInWithGoogleButtonLabel)
            }
            item {
                OutlinedTextField(searchQuery, onQuery, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Search apps") })
            }
            item { ConnectedChips(statusFilters.map { it.first }, homeFilter, onFilter) }
            // The empty-state item is added when search and chip leave nothing; the items call
            // below then adds no rows.
            if (shown.isEmpty()) item(content = noAppsMatchItem)
            // Keys must be unique within a LazyColumn, so two entries with the same package would
            // crash the list.
            items(shown, key = { it.pkg }) { AppRow(it, recs[it.pkg], onOpen) }
        }
    }
}

/**
 * Watching list: the watched apps are filtered by the chosen chip and then split by whether their
 * package is in slotOff, with a mute button on every row and up to 20 alerts below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchingScreen(
    listState: LazyListState, filter: Int, onFilter: (Int) -> Unit, onOpen: (String) -> Unit,
    refresh: () -> Unit, bottomPad: Dp,
) {
    val apps by Apps.list.collectAsState()
    val recs by Store.recs.collectAsState()
    val events by Store.events.collectAsState()
    val slotOff by Store.slotOff.collectAsState()
    val running by Scanner.running.collectAsState()
    // Read so that a watch change recomposes the list.
    Store.watched.collectAsState().value; Store.unwatched.collectAsState().value; Store.prefs.collectAsState().value
    // isWatched is a plain call and not a state read, so this list only refreshes through the
    // three flows read above it.
    val watching = apps.filter { Store.isWatched(it.pkg) }
    // partition puts apps whose package is in slotOff first (muted) and the rest second (active).
    // For example, a muted Chat with status AVAILABLE goes to muted under the "Open" chip and
    // vanishes under "Full".
    val (muted, active) = watching.filter { statusFilters[filter].second(DetectionState.status(recs[it.pkg])) }
        .partition { it.pkg in slotOff }
    // Only events for apps watched right now are kept, and only the first 20 in the order
    // Store.events holds them.
    val alerts = events.filter { Store.isWatched(it.pkg) }.take(20)
    // Muting turns off the slot-opened alerts for one app.
    val mute: @Composable (AppEntry) -> Unit = { app ->
        IconButton(onClick = { Store.toggleSlots(app.pkg) }) {
            // The icon and its "Mute"/"Unmute" description follow slotOff, and the tests find the
            // button by that description.
            if (app.pkg in slotOff) Icon(NotificationsOff, "Unmute") else Icon(Icons.Filled.Notifications, "Mute")
        }
    }
    PullToRefreshBox(isRefreshing = running, onRefresh = refresh, modifier = Modifier.fillMaxSize()) {
        LazyColumn(state = listState, contentPadding = listPadding(bottomPad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ConnectedChips(statusFilters.map { it.first }, filter, onFilter) }
            // The empty message checks watching before the chip filter, so a chip that hides every
            // watched app shows no message.
            if (watching.isEmpty()) item(content = nothingWatchedItem)
            items(active, key = { it.pkg }) { AppRow(it, recs[it.pkg], onOpen) { mute(it) } }
            if (muted.isNotEmpty()) item(content = mutedHeader)
            // The prefix keeps muted keys apart from active ones, so an app that moves between the
            // two sections becomes a new item instead of reusing its old one.
            items(muted, key = { "muted:" + it.pkg }) { AppRow(it, recs[it.pkg], onOpen) { mute(it) } }
            if (alerts.isNotEmpty()) item(content = recentAlertsHeader)
            // Alert rows have no key and are tracked by position.
            items(alerts) { EventRow(it, onOpen) }
        }
    }
}

/**
 * Detail page for one package. If the package is not in Apps.list, the label falls back to the
 * package name and the version is blank.
 */
@Composable
fun DetailScreen(pkg: String, bottomPad: Dp) {
    val ctx = LocalContext.current
    val apps by Apps.list.collectAsState()
    val recs by Store.recs.collectAsState()
    val events by Store.events.collectAsState()
    // These reads make the watch switch below recompose when watching changes, since isWatched is
    // not state itself.
    Store.watched.collectAsState().value; Store.unwatched.collectAsState().value; Store.prefs.collectAsState().value
    val app = apps.firstOrNull { it.pkg == pkg }
    val rec = recs[pkg]
    val history = events.filter { it.pkg == pkg }
    LazyColumn(contentPadding = listPadding(bottomPad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(pkg, 64)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(app?.label ?: pkg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(pkg, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                StatusBadge(DetectionState.status(rec))
            }
        }
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = tile, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("Version ${app?.version.orEmpty()}", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(
                        "Checked ${timeAgo(rec?.checkedAt ?: 0L)}" + (rec?.reason?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                    )
                }
            }
        }
        item {
            SwitchRow("Watch this app", "Alert when its beta opens or gets a free slot", Store.isWatched(pkg), notificationsIcon) {
                Store.setWatch(pkg, it)
            }
        }
        item {
            Button(onClick = {
                open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
            }, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) {
                openInPlayStoreLabel()
                moreIcon()
            }
        }
        item {
            FilledTonalButton(onClick = {
                open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)))
            }, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) { openAppInfoLabel() }
        }
        item { SectionTitle("History") }
        if (history.isEmpty()) item(content = noChangesItem)
        // History rows are already on this app's page, so a tap does nothing.
        items(history) { EventRow(it) {} }
    }
}

@Composable
fun SettingsScreen(bottomPad: Dp, signIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs by Store.prefs.collectAsState()
    val signedIn by Store.signedIn.collectAsState()
    val profile by Store.profile.collectAsState()
    // These flags live in remember, so they persist across recompositions but not across a
    // configuration change.
    var showFastDialog by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    // Every change is saved, re-schedules the background scan and refreshes the status notification.
    fun change(f: (Prefs) -> Prefs) {
        // Store is written first. The next two calls get only the context, so anything they read
        // from Store already holds the change.
        Store.update(f)
        Scheduler.apply(ctx)
        Notifier.updatePersistent(ctx)
    }
    // Inside, tile as a value still names the colour, since Kotlin keeps function and property
    // names apart.
    fun LazyListScope.tile(onClick: () -> Unit, content: @Composable () -> Unit) = item {
        Surface(shape = RoundedCornerShape(16.dp), color = tile, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), content = content)
    }
    LazyColumn(contentPadding = listPadding(bottomPad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = tile, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(null, 48)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // The profile name wins; without a profile the text falls back to the
                        // sign-in state.
                        Text(profile?.name ?: if (signedIn) "Signed in" else "Not signed in", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        Text(if (signedIn) "Google Play connected" else "Sign in to check betas", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                    // Sign-out runs in the composition's scope, so leaving the screen cancels it.
                    if (signedIn) FilledTonalButton(onClick = { scope.launch { Auth.signOut(ctx) } }, shapes = ButtonDefaults.shapes()) { signOutLabel() }
                    else Button(onClick = signIn, shapes = ButtonDefaults.shapes(), content = signInButtonLabel)
                }
            }
        }
        item { SectionTitle("Check every") }
        item {
            // indexOf gives -1 for a saved interval not in Intervals.options, such as 45. After a
            // pick, the dialog shows only for 15 or 30 minutes without prior consent; picking 60
            // or more clears it.
            ConnectedChips(Intervals.options.map(Intervals::label), Intervals.options.indexOf(prefs.intervalMin), onSelect = { i ->
                val min = Intervals.options[i]
                change { it.copy(intervalMin = min) }
                // Faster than hourly needs consent once; the dialog can put it back to hourly.
                showFastDialog = min < 60 && !Store.fastChecksAllowed()
            })
        }
        // Each switch saves a copy of Prefs with one field changed, through change so the schedule
        // and the notification follow.
        item { SwitchRow("Wi-Fi only", "Check only on unmetered networks", prefs.wifiOnly) { v -> change { it.copy(wifiOnly = v) } } }
        item { SwitchRow("Check on low battery", "Keep checking when the battery is low", prefs.lowBattery) { v -> change { it.copy(lowBattery = v) } } }
        item(content = notificationsHeader)
        item { SwitchRow("New betas", "Alert when a watched app's beta opens", prefs.notifyNew, notificationsIcon) { v -> change { it.copy(notifyNew = v) } } }
        item { SwitchRow("Free slots", "Alert when a full beta gets a free slot", prefs.notifySlots) { v -> change { it.copy(notifySlots = v) } } }
        item { SwitchRow("Persistent status", "Keep the open-betas count in a notification", prefs.persistent) { v -> change { it.copy(persistent = v) } } }
        item { SwitchRow("Watch all apps", "Watch every app unless turned off for it", prefs.watchAll, addIcon) { v -> change { it.copy(watchAll = v) } } }
        item(content = diagnosticsHeader)
        tile({ showDiagnostics = true }, scanDiagnosticsTileContent)
        item(content = aboutHeader)
        tile({ showInfo = true }, howDetectionWorksTileContent)
        item(content = versionItem)
    }
    // The first choice saves 60 through change. The second records consent and re-runs only
    // Scheduler.apply, because the faster interval was already saved when the chip was picked.
    if (showFastDialog) DialogWithChoice(
        onFirst = { change { it.copy(intervalMin = 60) }; showFastDialog = false },
        onSecond = { Store.allowFastChecks(); Scheduler.apply(ctx); showFastDialog = false },
    )
    if (showInfo) InfoDialog(
        "How detection works",
        "Each app that Play installed or updates, or that has a Play listing, gets its Play testing page " +
            "read with your signed-in session. The page says whether the beta is open, full, joined or " +
            "unavailable, and a change since the last check becomes an alert for watched apps.",
    ) { showInfo = false }
    if (showDiagnostics) DiagnosticsDialog { showDiagnostics = false }
}
