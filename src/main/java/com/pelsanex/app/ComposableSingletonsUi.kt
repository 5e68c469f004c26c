/*
 * Holds shared composable lambdas for a switch check icon and three button captions, each created
 * once so callers reuse the same instances.
 */
package com.pelsanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * SwitchDefaults.IconSize sizes the check to fit the switch thumb, and the null description leaves
 * the meaning to the switch's own semantics.
 */
internal val switchCheckIcon: @Composable () -> Unit = {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(SwitchDefaults.IconSize))
            }

internal val gotItButtonLabel: @Composable RowScope.() -> Unit = {
                Text("Got it")
            }

internal val useHourlyChecksButtonLabel: @Composable RowScope.() -> Unit = {
                        Text("Use hourly checks")
                    }

internal val agreeToFasterChecksButtonLabel: @Composable RowScope.() -> Unit = {
                            Text("I agree to faster checks")
                        }
