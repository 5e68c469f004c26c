/*
 * Possible outcomes recorded for an app's beta-testing status.
 */
package com.pelsanex.app

enum class Status { AVAILABLE, JOINED, NONE, FULL, UNKNOWN, UNCHECKED, NETWORK }
