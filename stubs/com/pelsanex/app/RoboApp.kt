// Stand-in for the device's process start and the phone around the app, used only under
// Robolectric (robolectric.properties names it). A device creates the manifest's content
// providers, WorkManager's startup provider among them, before Application.onCreate; Robolectric
// creates none. This runs that provider from the manifest, puts the stand-ins' world on the
// phone (the Play stand-in server, the installed apps it serves, the sign-in service), then runs
// the app's own App.onCreate.
package com.pelsanex.app

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class RoboApp : App() {
    override fun onCreate() {
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java), PackageManager.GET_META_DATA
        )
        InitializationProvider().attachInfo(this, info)
        PlayStandIn.load()
        PlayStandIn.start()
        val pm = shadowOf(packageManager)
        PlayStandIn.apps.values.forEach { app ->
            pm.installPackage(PackageInfo().apply {
                packageName = app.pkg; versionName = app.version
                applicationInfo = ApplicationInfo().apply { packageName = app.pkg; nonLocalizedLabel = app.label }
            })
            pm.setInstallSourceInfo(app.pkg, app.installer, app.installer)
        }
        // Sign-in goes to the stand-in provider, not to the framework's credential service.
        ShadowServiceManager.setServiceAvailability(CREDENTIAL_SERVICE, false)
        SignInStandIn.register(this)
        super.onCreate()
    }
}
