/*
 * Hosts the app's single-activity Compose UI. One composable keeps the selected tab, an open app
 * detail, a login overlay and the list filters, and routes them to the home, watching, settings
 * and detail screens under a shared top bar and a floating bottom navigation bar. Scans start
 * through ScanService, either at launch when the last scan is older than the configured interval
 * or on demand, and Scanner's message is shown as a snackbar once a run stops. Sign-in goes
 * through Auth, then the login overlay, then an optional frequent-check dialog before the first
 * refresh. Back presses close overlays first, then step back through a stack of visited tabs.
 */
package com.pelsanex.app

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShortNavigationBar
import androidx.compose.material3.ShortNavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun Root(activity: ComponentActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab, detail, login, query and filter state use rememberSaveable, so they survive activity
    // recreation such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    var showLogin by rememberSaveable { mutableStateOf(false) }
    var loginEmail by rememberSaveable { mutableStateOf<String?>(null) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var homeFilter by rememberSaveable { mutableIntStateOf(0) }
    var watchFilter by rememberSaveable { mutableIntStateOf(0) }
    // The dialog flag, the menu flag and the tab history use plain remember, so they reset when
    // the activity is recreated.
    var showFastCheckDialog by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // Stack of previously visited tab indices, pushed by go() and popped by the back handler.
    val history = remember { mutableStateListOf<Int>() }
    val listState = rememberLazyListState()
    val watchListState = rememberLazyListState()
    val snack = remember { SnackbarHostState() }
    val signedIn by Store.signedIn.collectAsState()
    val profile by Store.profile.collectAsState()
    val prefs by Store.prefs.collectAsState()
    val lastScanAt by Store.lastScanAt.collectAsState()

    // The permission result is not read; the launcher only exists so the request can be made
    // below.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        // Starts a scan at launch only when signed in and the last scan is stale. For example,
        // intervalMin = 30 gives 1,800,000 ms, so a scan 40 minutes ago triggers one and a scan 20
        // minutes ago does not. The Long literal makes the product a Long.
        if (Store.signedIn.value && System.currentTimeMillis() - Store.lastScanAt.value > Store.prefs.value.intervalMin * 60_000L) {
            ScanService.start(context)
        }
    }
    val running by Scanner.running.collectAsState()
    // Runs on first composition and on every change of running. When running is false, any pending
    // Scanner message becomes a snackbar and is then cleared, so each message shows once.
    LaunchedEffect(running) {
        if (!running) {
            val m = Scanner.message.value
            if (m != null) {
                snack.showSnackbar(m)
                Scanner.message.value = null
            }
        }
    }

    // Signed-out users get a snackbar instead of a scan, so every refresh path shares this guard.
    fun refresh() { if (!Store.signedIn.value) scope.launch { snack.showSnackbar("Sign in to check betas") } else ScanService.start(context) }
    fun signIn() {
        scope.launch {
            val email = Auth.googleSignIn(activity)
            // On success, any Scanner message is shown and the login overlay opens with the
            // returned email. On failure (null), only the message is shown.
            if (email != null) { loginEmail = email; Scanner.message.value?.let { snack.showSnackbar(it); Scanner.message.value = null }; showLogin = true }
            else Scanner.message.value?.let { snack.showSnackbar(it); Scanner.message.value = null }
        }
    }
    // Clears any open detail first. The current tab is pushed only when it changes, so tapping the
    // active tab closes a detail without growing the history.
    fun go(to: Int) {
        detailId = null
        if (to != tab) history.add(tab)
        tab = to
    }
    // Back closes open overlays first, then walks back through the tab history
    BackHandler(true) {
        when {
            showLogin -> showLogin = false
            showMenu -> showMenu = false
            detailId != null -> detailId = null
            tab == 0 && searchQuery.isNotEmpty() -> searchQuery = ""
            // Example: going Home, then Watching, then Settings leaves history [0, 1]. Back
            // returns to tab 1, then to tab 0, then does nothing, because this handler is always
            // enabled and consumes the press.
            history.isNotEmpty() -> { tab = history.removeAt(history.lastIndex) }
            tab != 0 -> tab = 0
            else -> Unit
        }
    }

    Box(Modifier.fillMaxSize().background(bg)) {
        if (showLogin) {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Text("Connect Google Play", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                Box(Modifier.weight(1f)) {
                    LoginScreen(email = loginEmail) {
                        showLogin = false
                        // After login the frequent-check dialog is shown only when fast checks are
                        // not yet allowed and the interval is under 60 minutes. Otherwise a scan
                        // starts at once.
                        showFastCheckDialog = !Store.fastChecksAllowed() && Store.prefs.value.intervalMin < 60
                        if (!showFastCheckDialog) refresh()
                    }
                }
                // This button only hides the overlay. It does not refresh or show the dialog.
                Button(onClick = { showLogin = false }, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth().padding(12.dp).navigationBarsPadding()) {
                    Text("Connect Google Play")
                }
            }
        } else {
            if (showFastCheckDialog) {
                // Both choices reapply the schedule and then refresh. The first choice raises the
                // interval to 60 minutes; the second keeps it and records the permission in Store.
                DialogWithChoice(
                    onFirst = {
                        Store.update { it.copy(intervalMin = 60) }
                        Scheduler.apply(context)
                        showFastCheckDialog = false
                        refresh()
                    },
                    onSecond = {
                        Store.allowFastChecks()
                        Scheduler.apply(context)
                        showFastCheckDialog = false
                        refresh()
                    },
                )
            }

            // A detail title takes priority over every tab title, matching the body's when order
            // below.
            val title = when {
                detailId != null -> "App details"
                tab == 0 -> "Beta Hunter"
                tab == 1 -> "Watching"
                else -> "Settings"
            }
            // Space the screens reserve under their content for the floating bar. For example, a
            // 48dp navigation-bar inset gives 160dp.
            val bottomPad = 112.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            Column(Modifier.fillMaxSize()) {
                // A back arrow appears only while a detail is open. The dropdown is anchored
                // inside the top bar and toggled through showMenu.
                TopBar(title, onBack = if (detailId != null) { { detailId = null } } else null, onMenu = { showMenu = true }) {
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        if (signedIn) {
                            Text(profile?.name ?: "Signed in", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
                            DropdownMenuItem(text = { Text("Check now") }, onClick = { showMenu = false; refresh() })
                            DropdownMenuItem(text = { Text("Sign out") }, onClick = {
                                showMenu = false
                                scope.launch {
                                    Auth.signOut(context)
                                    // detailId is cleared after sign-out completes, so no detail
                                    // stays open for the old account.
                                    detailId = null
                                }
                            })
                        } else DropdownMenuItem(text = { Text("Sign in") }, onClick = { showMenu = false; signIn() })
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // The non-null assertion holds because this branch is only reached when
                        // detailId != null.
                        detailId != null -> DetailScreen(detailId!!, bottomPad)
                        tab == 0 -> HomeScreen(listState, searchQuery, { searchQuery = it }, homeFilter, { homeFilter = it }, { detailId = it }, ::refresh, ::signIn, bottomPad)
                        tab == 1 -> WatchingScreen(watchListState, watchFilter, { watchFilter = it }, { detailId = it }, ::refresh, bottomPad)
                        else -> SettingsScreen(bottomPad, ::signIn)
                    }
                }
            }
            // Sits 110dp plus the inset above the bottom edge, just over the floating navigation
            // bar.
            SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = 110.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()))
            val shape = RoundedCornerShape(32.dp)
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp).shadow(8.dp, shape).fillMaxWidth(),
                shape = shape,
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                ShortNavigationBar(modifier = Modifier.wrapContentWidth(), containerColor = Color.Transparent, windowInsets = WindowInsets(0)) {
                    listOf(Triple("Home", Icons.Outlined.Home, Icons.Filled.Home), Triple("Watching", Icons.Outlined.Notifications, Icons.Filled.Notifications), Triple("Settings", Icons.Outlined.Settings, Icons.Filled.Settings)).forEachIndexed { i, (name, off, on) ->
                        val selected = detailId == null && tab == i || detailId != null && tab == i
                        ShortNavigationBarItem(selected = selected, onClick = { go(i) }, icon = { Icon(if (selected) on else off, name) }, label = { Text(name) })
                    }
                }
            }
        }
    }
}
