package com.pelsanex.app

object Diagnostics {
    fun text(): String = buildString {
        appendLine("Beta Hunter 1.1.3 diagnostics")
        appendLine(Store.scanReport.value)
        // The flag only records that the sign-in flow completed. The session may have expired
        // since then.
        appendLine("Account saved: ${Store.signedIn.value}. This does not validate the current Play session.")
        // This text describes the scanner's behaviour and must change when that behaviour changes.
        appendLine(
            "Scan pace: signed-in testing-page requests are sequential, " +
                "at least 1 second apart. Anonymous Play listing checks run first in a small " +
                "parallel batch (3 workers, 700 ms apart each) to keep full scans fast. " +
                "Network failures: at most 3 attempts per app, with 2-second retry backoff " +
                "and one final pass after 5 seconds. No retries for login, challenge or HTTP errors. Listing-version lookups deferred."
        )
        appendLine(
            "All installed packages are enumerated, including preinstalled system apps. " +
                "An app is checked when Play installed it, Play owns its updates, " +
                "or a live Play Store listing was found for it. Apps with no Play listing " +
                "are excluded from beta checks; listing results are cached and re-verified after 7 days."
        )
        appendLine("Last completed scan: ${timeAgo(Store.lastScanAt.value)}")
        // The message shows only while the cooldown end time is still in the future.
        if (Store.cooldownUntil.value > System.currentTimeMillis()) {
            appendLine("Google limit/challenge cooldown active")
        }
        // This privacy statement stays true only while the lines below add no cookies, tokens,
        // email or page bodies.
        appendLine(
            "This report lists installed app names and install sources. " +
                "No cookies, tokens, account email or page bodies."
        )
        Apps.list.value.forEach { app ->
            val rec = Store.recs.value[app.pkg]
            val inclusion = DetectionState.inclusionBasis(
                app.rule, Store.listingChecks.value[app.pkg]
            )
            appendLine(
                "\n${app.label} (${app.pkg})\n" +
                    "${DetectionState.status(rec)} | installer=${app.installer ?: "unknown"} | " +
                    "update owner=${app.updateOwner ?: "unknown"} | inclusion: $inclusion"
            )
            // Without a record, the app is reported as "Never checked".
            appendLine(
                rec?.let {
                    // An empty reason means the record was written without one.
                    val reason = it.reason.ifEmpty {
                        "Reason not recorded by older version. Run one diagnostic scan."
                    }
                    "Attempt ${timeAgo(it.checkedAt)}: $reason"
                } ?: "Never checked"
            )
        }
    }
}
