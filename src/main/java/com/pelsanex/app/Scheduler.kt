/*
 * Registers one periodic ScanWorker job under the unique name "scan", built from the current
 * preferences, so calling apply again after a preference change reschedules it.
 */
package com.pelsanex.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Scheduler {
    fun apply(ctx: Context) {
        val p = Store.prefs.value
        // With wifiOnly the job runs only on unmetered networks. When lowBattery is set, the job
        // may also run on a low battery.
        val cons = Constraints.Builder()
            .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(!p.lowBattery)
            .build()
        // WorkManager's minimum periodic interval is 15 minutes, so a setting of 5 becomes 15.
        val req = PeriodicWorkRequestBuilder<ScanWorker>(p.intervalMin.coerceAtLeast(15).toLong(), TimeUnit.MINUTES)
            .setConstraints(cons).build()
        // UPDATE changes the existing "scan" job rather than adding a second one.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("scan", ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
