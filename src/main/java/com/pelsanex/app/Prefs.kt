/*
 * Holds user settings: scan interval in minutes (default 60), network, battery, notification and
 * watch toggles.
 */
package com.pelsanex.app

data class Prefs(
    val intervalMin: Int = 60,
    val wifiOnly: Boolean = false,
    val lowBattery: Boolean = true,
    val notifyNew: Boolean = true,
    val notifySlots: Boolean = true,
    val persistent: Boolean = false,
    val watchAll: Boolean = true,
)
