/*
 * Matches no-listing records by their reason prefix; a null record gives false.
 */
package com.pelsanex.app

fun Rec?.noListing(): Boolean = this?.reason?.startsWith("No Play Store listing") == true
