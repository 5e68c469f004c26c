/*
 * Shared Compose building blocks for the app's screens: a cookie-shaped number tile, app icons
 * loaded off the main thread, colored status badges, a connected toggle group, switch rows,
 * section titles, dialogs and a profile avatar, plus a helper that turns a timestamp into a
 * relative label. Colors such as blue, tile and grayBg are package-level values used throughout.
 * Avatar follows Store.profile as state, so it redraws when the profile changes. DialogWithChoice
 * builds its second button's label from the interval in Store.prefs.
 */
package com.pelsanex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val CookieShape: Shape
    @Composable get() = MaterialShapes.Cookie9Sided.toShape()

/**
 * A ts of zero or below means no time was recorded and gives "never". The age is counted in whole
 * minutes, so 90 minutes gives "1 h ago", 1500 minutes gives "yesterday" and 3000 minutes gives "2
 * days ago". A ts later than now makes m negative, which falls into "just now".
 */
fun timeAgo(ts: Long, now: Long = System.currentTimeMillis()): String {
    if (ts <= 0) return "never"
    // Integer division truncates, so an age of 59,999 ms is 0 minutes.
    val m = (now - ts) / 60_000L
    return when {
        m < 1 -> "just now"
        m < 60 -> "$m min ago"
        // Hours are floored, so 119 minutes still reads "1 h ago".
        m < 1440 -> "${m / 60} h ago"
        // Covers 1440 to 2879 minutes, that is 24 up to but not including 48 hours.
        m < 2880 -> "yesterday"
        else -> "${m / 1440} days ago"
    }
}

/**
 * size is in dp, and the digit's font is 0.42 of that number taken as sp, so the default 76 gives
 * about 31.9 sp.
 */
@Composable
fun CookieNumber(number: Int, size: Int = 76) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CookieShape)
            .background(blue),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            number.toString(),
            color = Color.White,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * produceState starts at null and, keyed on pkg, runs Apps.icon on the IO dispatcher, restarting
 * when pkg changes. Corners are 24% of size, so 48 gives 11.52 dp.
 */
@Composable
fun AppIcon(pkg: String, size: Int) {
    val ctx = LocalContext.current
    val bmp = produceState<ImageBitmap?>(null, pkg) {
        value = withContext(Dispatchers.IO) { Apps.icon(ctx, pkg) }
    }.value
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = null,
            modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.24f).dp)),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Shown while loading or when no icon comes back. It uses the same size and corner radius
        // as the image, so the layout does not shift when the icon arrives.
        Box(Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.24f).dp)).background(grayBg))
    }
}

@Composable
fun Badge(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) is a percentage, so the badge is pill-shaped whatever its text
    // length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun StatusBadge(s: Status) {
    // FULL and NETWORK share the red colors, and NONE, UNKNOWN and UNCHECKED share the gray ones.
    // Only the label tells those cases apart.
    when (s) {
        Status.AVAILABLE -> Badge("Beta available", greenBg, greenFg)
        Status.JOINED -> Badge("Joined", blueContainer, onBlueContainer)
        Status.FULL -> Badge("Full", redBg, redFg)
        Status.NONE -> Badge("No beta", grayBg, grayFg)
        Status.NETWORK -> Badge("Network error", redBg, redFg)
        Status.UNKNOWN -> Badge("Unknown", grayBg, grayFg)
        Status.UNCHECKED -> Badge("Not checked", grayBg, grayFg)
    }
}

// Connected button group (ButtonGroupDefaults); the selected option shows a check mark.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedChips(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    containerColor: Color = tile,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
        verticalAlignment = Alignment.Top,
    ) {
        // Index 0 is tested first, so a single option gets the leading shape. With two options
        // there is no middle shape.
        options.forEachIndexed { idx, label ->
            val shapes = when (idx) {
                0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                options.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
            }
            // If selected is not a valid index, no option is checked.
            val checked = idx == selected
            val colors = ToggleButtonDefaults.colors(
                containerColor = containerColor,
                contentColor = MaterialTheme.colorScheme.onSurface,
                checkedContainerColor = blueSel,
                checkedContentColor = onBlueContainer,
            )
            // The weight is the label length, plus 4 when checked to make room for the check icon,
            // and never below 4. For example, "Daily" checked weighs 9 and "1h" unchecked weighs
            // 4. onCheckedChange ignores the new value and always reports idx, so tapping the
            // already-selected option reports it again.
            ToggleButton(
                checked = checked,
                onCheckedChange = { onSelect(idx) },
                modifier = Modifier
                    .weight((label.length + (if (checked) 4 else 0)).toFloat().coerceAtLeast(4f))
                    .heightIn(min = 36.dp)
                    .defaultMinSize(minHeight = 36.dp),
                shapes = shapes,
                colors = colors,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
            ) {
                // The 14 dp icon and the 3 dp spacer add 17 dp before the label, which the extra
                // weight of 4 is meant to cover.
                if (checked) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(3.dp))
                }
                // The label never wraps and stays on one line, so a narrow button clips it instead
                // of growing taller.
                Text(label, fontSize = 12.sp, softWrap = false, maxLines = 1)
            }
        }
    }
}

/** Small on/off switch used inside setting rows. */
@Composable
fun ExpressiveSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The check icon appears in the thumb only when checked. Passing null in the off state leaves
    // a plain thumb.
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        thumbContent = if (checked) {
            {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                )
            }
        } else null,
    )
}

/** Clickable settings row with an optional icon, a title, a subtitle and an [ExpressiveSwitch]. */
@Composable
fun SwitchRow(
    title: String,
    sub: String,
    checked: Boolean,
    icon: (@Composable () -> Unit)? = null,
    onChange: (Boolean) -> Unit,
) {
    // Tapping anywhere on the row reports !checked, and the switch reports its own new value
    // through the same onChange. The row holds no state, so the caller must feed the new value
    // back into checked or nothing changes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) },
        shape = RoundedCornerShape(16.dp),
        color = tile,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without an icon, the title starts at the row's padding with no gap.
            if (icon != null) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(blueContainer),
                    contentAlignment = Alignment.Center,
                ) { icon() }
                Spacer(Modifier.width(14.dp))
            }
            // weight(1f) takes the leftover width, so the switch stays at the trailing edge and
            // long text wraps instead of pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            ExpressiveSwitch(checked = checked, onChange = onChange)
        }
    }
}

@Composable
fun SectionTitle(t: String) {
    Text(
        t,
        modifier = Modifier.padding(start = 8.dp, top = 14.dp, bottom = 4.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun InfoDialog(title: String, body: String, onClose: () -> Unit) {
    // Tapping outside the dialog and pressing OK both call onClose. The dialog only disappears
    // when the caller stops composing it.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(28.dp), color = bg) {
            Column(Modifier.padding(24.dp)) {
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = onClose,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.align(Alignment.End),
                ) { Text("OK") }
            }
        }
    }
}

@Composable
fun Avatar(onClick: (() -> Unit)?, size: Int = 38) {
    // Collected as state, so any profile change recomposes the avatar.
    val profile by Store.profile.collectAsState()
    // The file is decoded during composition, once for each photoPath. A missing or unreadable
    // file, or a thrown error, gives null and falls back to the initial.
    val bmp = remember(profile?.photoPath) {
        profile?.photoPath?.let { p ->
            runCatching { BitmapFactory.decodeFile(p)?.asImageBitmap() }.getOrNull()
        }
    }
    // The click modifier is added only when onClick is not null, so a null callback gives a plain,
    // non-clickable avatar.
    val mod = Modifier
        .size(size.dp)
        .clip(CircleShape)
        .background(blue)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    Box(modifier = mod, contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Uses the first character of the name, uppercased. With no profile, no name or an
            // empty name, firstOrNull yields null and "M" is shown.
            val initial = profile?.name?.firstOrNull()?.toString()?.uppercase() ?: "M"
            Text(initial, color = Color.White, fontSize = (size * 0.45f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun DialogWithChoice(onFirst: () -> Unit, onSecond: () -> Unit) {
    // Dismissing the dialog, by back or by tapping outside, counts as choosing hourly checks, the
    // same as the first button.
    Dialog(onDismissRequest = {onFirst()}) {
        Surface(shape = RoundedCornerShape(28.dp), color = bg) {
            Column(Modifier.padding(24.dp)) {
                Text("Background check frequency", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Checks use your signed-in Google account. Checking more often than hourly can get the " +
                        "account flagged or limited. Use hourly checks, or agree to faster checks at the selected interval."
                )
                Spacer(Modifier.height(20.dp))
                Button(onClick = onFirst, shapes = ButtonDefaults.shapes(), modifier = Modifier.fillMaxWidth()) {
                    Text("Use hourly checks", maxLines = 1)
                }
                FilledTonalButton(
                    onClick = onSecond, shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label shows the interval currently held in Store.prefs as formatted by
                    // Intervals.label, followed by " checks".
                    Text(Intervals.label(Store.prefs.value.intervalMin) + " checks", maxLines = 1)
                }
            }
        }
    }
}
