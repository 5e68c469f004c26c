/*
 * Holds one shared composable lambda that draws a plain Close button caption.
 */
package com.pelsanex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
            Text("Close")
        }
