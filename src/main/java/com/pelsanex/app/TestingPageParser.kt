/*
 * Classifies a testing-program page's HTML into a Status using only its visible text and controls.
 * Hidden and non-content elements are stripped first. The normalized text is then checked for
 * unavailable, joined and full phrases, in that order. Only if none of these match does the parser
 * look for an enabled "become a tester" control; otherwise null means the status is undetermined.
 */
package com.pelsanex.app

import org.jsoup.Jsoup

object TestingPageParser {
    fun parse(html: String): Status? {
        val doc = Jsoup.parse(html)
        // Removing hidden nodes keeps text a user cannot see from deciding the result.
        doc.select("script,style,noscript,template,[hidden],[aria-hidden=true],input[type=hidden]").remove()
        doc.select("[style]").filter {
            // Spaces are dropped so that "display: none" also matches.
            val s = it.attr("style").lowercase().replace(" ", "")
            s.contains("display:none") || s.contains("visibility:hidden")
        }.forEach { it.remove() }
        val text = doc.body().text()
        val norm = parseNorm(text)
        // Order matters: a page matching several checks gets the earliest one, so unavailable
        // beats joined.
        if (norm.contains("app not available")
            || norm.contains("isn't currently eligible")
            || norm.contains("hasn't been published yet")
        ) return Status.NONE
        if (norm.contains("you are a tester")
            || norm.contains("you're a tester")
            || norm.contains("you are now a tester")
        ) return Status.JOINED
        // Matches, for example, "testing program is full", "beta currently full" and "testing
        // full".
        if (Regex("(?:testing|beta)(?: program| programme)? (?:is |currently )?full").containsMatchIn(norm)
            || norm.contains("reached the maximum number of testers")
            || norm.contains("not accepting any more testers")
            || norm.contains("no longer accepting testers")
            || norm.contains("not accepting new testers")
        ) return Status.FULL

        val controls = doc.select("button,input[type=submit],input[type=button],[role=button],a[href]")
        val hasEnabledJoinControl = controls.any { el ->
            !el.hasAttr("disabled") && el.attr("aria-disabled") != "true" &&
                parseNorm(if (el.tagName() == "input") el.attr("value") else el.text()) == "become a tester"
        }
        return if (hasEnabledJoinControl) Status.AVAILABLE else null
    }

    /**
     * Curly apostrophes become straight and whitespace runs collapse, so "You’re a tester" still
     * matches.
     */
    private fun parseNorm(s: String): String =
        s.lowercase().replace('\u2019', '\'').replace(Regex("\\s+"), " ").trim()
}
