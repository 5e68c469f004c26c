package com.pelsanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless labels shared by every use; the RowScope one fills a button slot, the others fill
 * slots with no receiver.
 */
internal val lambdaNeg1582457779: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }

internal val lambdaNeg1853743190: @Composable () -> Unit = {
            Text("Check now")
        }

internal val lambda9994707: @Composable () -> Unit = {
            Text("Sign out")
        }

internal val lambda1345962433: @Composable () -> Unit = {
            Text("Sign in with Google")
        }
