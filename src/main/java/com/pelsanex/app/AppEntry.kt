package com.pelsanex.app

/** An installed app with its installer and update owner, if known. */
data class AppEntry(
    val pkg: String,
    val label: String,
    val version: String,
    val installer: String? = null,
    val updateOwner: String? = null,
) {
    /** Which inclusion rule this app falls under, resolved once from its installer and update owner. */
    val rule: DetectionState.Inclusion = DetectionState.inclusion(installer, updateOwner)
    /** True when the app's inclusion rule was resolved. */
    val eligible: Boolean get() = rule != DetectionState.Inclusion.UNRESOLVED
}
