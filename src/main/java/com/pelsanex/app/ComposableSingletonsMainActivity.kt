/*
 * Defines shared, stateless composable lambdas that each draw one fixed caption, so call sites
 * reuse a stored value instead of building a new lambda.
 */
package com.pelsanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits a button content slot; the other three take no receiver.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

internal val checkNowLabel: @Composable () -> Unit = {
            Text("Check now")
        }

internal val signOutLabel: @Composable () -> Unit = {
            Text("Sign out")
        }

internal val signInWithGoogleLabel: @Composable () -> Unit = {
            Text("Sign in with Google")
        }
