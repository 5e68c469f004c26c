/*
 * Builds and posts the app's notifications on two channels: a high-importance one for per-app beta
 * alerts, and a minimal-importance one for the ongoing scan progress and the optional persistent
 * summary. Each posting path first checks canPost and silently does nothing when it fails. Ids are
 * kept apart: 1 for the summary, SCAN_ID for the scan, and each package's hash code for its own
 * alert, so a newer alert for the same app replaces the older one.
 */
package com.pelsanex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object Notifier {
    private const val CH_BETA = "beta"; private const val CH_STATUS = "status"
    const val SCAN_ID = 2

    /**
     * Builds the scan notification without posting it; tapping opens MainActivity, and request
     * code SCAN_ID keeps this PendingIntent distinct from the summary's, which uses 1.
     */
    fun scanNotification(ctx: Context, text: String): Notification {
        val open = PendingIntent.getActivity(ctx, SCAN_ID, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(ctx, CH_STATUS)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Scanning for betas").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open).build()
    }

    // Refreshes the ongoing scan progress notification.
    fun updateScan(ctx: Context, text: String) {
        if (!canPost(ctx)) return
        NotificationManagerCompat.from(ctx).notify(SCAN_ID, scanNotification(ctx, text))
    }

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CH_BETA, "Beta alerts", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CH_STATUS, "Scan status", NotificationManager.IMPORTANCE_MIN))
    }

    /**
     * Below API 33 there is no runtime notification permission, so posting is allowed there
     * without a check.
     */
    fun canPost(ctx: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun beta(ctx: Context, app: AppEntry, text: String) {
        if (!canPost(ctx)) return
        // Tapping opens the app's testing page from Scanner.testingUrl through an ACTION_VIEW
        // intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Scanner.testingUrl(app.pkg)))
        // The package hash is both request code and notification id, giving each app its own
        // PendingIntent and alert slot.
        val pi = PendingIntent.getActivity(ctx, app.pkg.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CH_BETA)
            .setSmallIcon(android.R.drawable.star_on)
            .setContentTitle(app.label).setContentText(text)
            .setContentIntent(pi).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build()
        NotificationManagerCompat.from(ctx).notify(app.pkg.hashCode(), n)
    }

    fun updatePersistent(ctx: Context) {
        val nm = NotificationManagerCompat.from(ctx)
        // Turning the preference off, or losing permission, cancels the existing summary instead
        // of leaving it stale.
        if (!Store.prefs.value.persistent || !canPost(ctx)) { nm.cancel(1); return }
        // Counts listed apps whose stored record DetectionState reports as AVAILABLE; for example,
        // 2 such apps gives the title "2 betas available to join", and 0 gives "No open betas
        // confirmed".
        val openBetas = Apps.list.value.count { DetectionState.status(Store.recs.value[it.pkg]) == Status.AVAILABLE }
        val intent = PendingIntent.getActivity(ctx, 1, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CH_STATUS)
            .setSmallIcon(android.R.drawable.star_on)
            .setContentTitle(if (openBetas == 0) "No open betas confirmed" else "$openBetas betas available to join")
            .setContentText("${Store.scanTotal.value} apps scanned")
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(intent).build()
        nm.notify(1, n)
    }
}
