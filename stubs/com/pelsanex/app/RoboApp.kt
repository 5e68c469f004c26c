// Stand-in for the device's process start, used only under Robolectric (robolectric.properties
// names it). A device creates the manifest's content providers, WorkManager's startup provider
// among them, before Application.onCreate; Robolectric creates none. This runs that provider
// from the manifest first, then the app's own App.onCreate.
package com.pelsanex.app

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider

class RoboApp : App() {
    override fun onCreate() {
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java), PackageManager.GET_META_DATA
        )
        InitializationProvider().attachInfo(this, info)
        super.onCreate()
    }
}
