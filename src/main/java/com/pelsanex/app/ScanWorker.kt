package com.pelsanex.app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

class ScanWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // Skip unless signed in; intervals under 60 min also need fast checks to be allowed.
        if (!Store.signedIn.value) return Result.success()
        // Intervals under 60 minutes run only when fast checks are allowed.
        if (Store.prefs.value.intervalMin < 60 && !Store.fastChecksAllowed()) return Result.success()
        // Run in the foreground while scanning.
        Notifier.createChannels(applicationContext)
        val type = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // Uses the same SCAN_ID and data sync type as ScanService.
        setForeground(ForegroundInfo(Notifier.SCAN_ID, Notifier.scanNotification(applicationContext, "Checking for beta changes"), type))
        Scanner.scanAll(applicationContext)
        // Returns success even when skipped, so no run is retried.
        return Result.success()
    }
}
