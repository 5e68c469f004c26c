/*
 * Classifies an app's link to Play from its installer and update owner, supplies default statuses,
 * and turns that classification plus any listing check into readable text.
 */
package com.pelsanex.app

// ── Triage state ─────────────────────────────────────────────────────────────
object DetectionState {
    enum class Inclusion { PLAY_INSTALLER, PLAY_UPDATE_OWNER, UNRESOLVED }

    const val PLAY = "com.android.vending"

    /**
     * The installer is compared first, so an app whose installer and update owner are both Play
     * gets PLAY_INSTALLER; null values never match.
     */
    fun inclusion(installer: String?, updateOwner: String?): Inclusion = when (PLAY) {
        installer -> Inclusion.PLAY_INSTALLER
        updateOwner -> Inclusion.PLAY_UPDATE_OWNER
        else -> Inclusion.UNRESOLVED
    }

    fun status(rec: Rec?): Status = rec?.status ?: Status.UNCHECKED

    fun fresh(parsed: Status?): Status = parsed ?: Status.UNKNOWN

    /** Describes why an app is included in beta checks. */
    fun inclusionBasis(rule: Inclusion, check: ListingCheck?): String = when (rule) {
        Inclusion.PLAY_INSTALLER -> "installed by Play"
        Inclusion.PLAY_UPDATE_OWNER -> "updates managed by Play"
        Inclusion.UNRESOLVED -> when {
            check?.exists == true -> "Play listing verified"
            check != null -> "no Play listing found"
            else -> "listing not verified"
        }
    }
}
