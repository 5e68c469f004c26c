/*
 * Immutable record pairing a timestamp and package with two text fields.
 */
package com.pelsanex.app

data class Event(val ts: Long, val pkg: String, val label: String, val text: String)
