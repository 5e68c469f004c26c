/*
 * Starts the app by restoring cached apps first, so the Compose UI under BetaTheme shows them at
 * once. A fresh load then runs on an IO coroutine tied to the activity's lifecycle.
 */
package com.pelsanex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Apps.loadCached(this)
        lifecycleScope.launch(Dispatchers.IO) { Apps.load(this@MainActivity) }
        setContent { BetaTheme { Root(this) } }
    }
}
