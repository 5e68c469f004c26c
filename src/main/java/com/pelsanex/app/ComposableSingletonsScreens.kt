/*
 * Collects top-level composable lambdas used across the screens: icons, button captions,
 * empty-list messages, section headers and settings tiles. Each value is created once, so callers
 * pass the same instance on every recomposition. The receiver type matches the slot each one
 * fills: RowScope for button content, LazyItemScope for lazy list items, and none for icon or
 * plain content slots. Some values build on others, as noChangesItem wraps noChangesText and
 * versionItem wraps versionTileContent.
 */
package com.pelsanex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the string is its content
 * description for accessibility.
 */
internal val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }

/**
 * Same caption as signInWithGoogleLabel, but with a RowScope receiver so it fits a button content
 * slot.
 */
internal val signInWithGoogleButtonLabel: @Composable RowScope.() -> Unit = {
                Text("Sign in with Google")
            }

/**
 * fillMaxWidth with centered text keeps the empty-state message centred across the list, and 32dp
 * padding keeps it away from the edges.
 */
internal val noAppsMatchItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "No apps match", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp)
                )
            }

/**
 * ArrowOutward is passed as the image and More as its description; the 18dp size keeps it small
 * next to row text.
 */
internal val moreIcon: @Composable RowScope.() -> Unit = {
                Icon(
                    ArrowOutward,
                    "More",
                    Modifier.size(18.dp)
                )
            }

internal val appDetailsLabel: @Composable () -> Unit = {
        Text("App details")
    }

internal val openInPlayStoreLabel: @Composable () -> Unit = {
                Text("Open in Play Store")
            }

internal val openAppInfoLabel: @Composable () -> Unit = {
                Text("Open app info")
            }

/**
 * Empty state for the watched list, naming the two ways an app becomes watched; it uses 24dp
 * padding, less than the 32dp in noAppsMatchItem.
 */
internal val nothingWatchedItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "Nothing watched yet. Open an app and turn on Watch this " +
                        "app, or use the arrow on a Join button.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp)
                )
            }

/**
 * Each header item only calls SectionTitle with a fixed string, so every heading goes through the
 * same composable.
 */
internal val mutedHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Muted")
                    }

internal val recentAlertsHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Recent alerts")
                    }

/**
 * A null description leaves the icon out of accessibility; the tint comes from the shared blue
 * value, and 22dp sets its size.
 */
internal val notificationsIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Filled.Notifications,
                    null,
                    tint = blue,
                    modifier = Modifier.size(22.dp)
                )
            }

/**
 * Built the same way as notificationsIcon, with only the image changed.
 */
internal val addIcon: @Composable () -> Unit = {
                Icon(
                    Icons.Filled.Add,
                    null,
                    tint = blue,
                    modifier = Modifier.size(22.dp)
                )
            }

/**
 * This padding applies inside the Surface from noChangesItem, so the text sits 16dp in from the
 * tile edges.
 */
internal val noChangesText: @Composable () -> Unit = {
                Text(
                    "No changes seen yet. Anything that changes for this " +
                        "app shows up here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(16.dp)
                )
            }

/**
 * A rounded 16dp Surface in the tile colour, stretched to full width, with noChangesText as its
 * content.
 */
internal val noChangesItem: @Composable LazyItemScope.() -> Unit = {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = tile,
                    modifier = Modifier.fillMaxWidth(),
                    content = noChangesText
                )
            }

/**
 * A shorter caption than signInWithGoogleButtonLabel for another button slot.
 */
internal val signInButtonLabel: @Composable RowScope.() -> Unit = {
                Text("Sign in")
            }

internal val notificationsHeader: @Composable LazyItemScope.() -> Unit = {
                            SectionTitle("Notifications")
                        }

internal val diagnosticsHeader: @Composable LazyItemScope.() -> Unit = {
                    SectionTitle("Diagnostics")
                }

/**
 * The Column stacks a bold title over a 13sp subtitle, with 16dp padding on every side.
 */
internal val scanDiagnosticsTileContent: @Composable () -> Unit = {
                                Column(Modifier.padding(16.dp)) {
                                    Text("Scan diagnostics", fontWeight = FontWeight.Bold)
                                    Text(
                                        "See why each app was confirmed, excluded or unknown",
                                        fontSize = 13.sp
                                    )
                                }
                            }

/**
 * Like the other headers, it only passes a fixed title to SectionTitle.
 */
internal val aboutHeader: @Composable LazyItemScope.() -> Unit = {
                    SectionTitle("About")
                }

/**
 * The padding is 16dp horizontally and 12dp vertically, tighter top and bottom than the even 16dp
 * of the diagnostics tile.
 */
internal val versionTileContent: @Composable () -> Unit = {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Text("Version", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            // The version is a fixed string literal, so changing the shown version
                            // means editing this line.
                            Text(
                                "Beta Hunter 1.1.3",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp
                            )
                        }
                    }

/**
 * Uses the same tile pattern as noChangesItem: a 16dp rounded Surface in the tile colour wrapping
 * versionTileContent.
 */
internal val versionItem: @Composable LazyItemScope.() -> Unit = {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = tile,
                        modifier = Modifier.fillMaxWidth(),
                        content = versionTileContent
                    )
                }

/**
 * Uses the same title and subtitle sizes and padding as versionTileContent, so the two tiles match
 * in style.
 */
internal val howDetectionWorksTileContent: @Composable () -> Unit = {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Text(
                                "How detection works",
                                fontSize = 16.sp, fontWeight = FontWeight.Medium
                            )
                            Text(
                                "Checks each Play testing page",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp
                            )
                        }
                    }
