package com.pelsanex.app

import org.json.JSONArray
import org.json.JSONObject

object PlayVersion {
    // Accepts a trimmed, version-like string: 3..80 chars, at least one digit,
    // a dot, only plain version characters, and not a URL.
    private fun valid(v: String?): String? {
        val s = v?.trim() ?: return null
        // For example "1.2" passes, while "12" fails here on length.
        if (s.length !in 3..80) return null
        if (!s.any { it.isDigit() }) return null
        if ('.' !in s) return null
        if (!Regex("[0-9A-Za-z._+() \\-]+").matches(s)) return null
        if (s.startsWith("http")) return null
        return s
    }

    // Extracts the app version from a Play details page: first the ld+json
    // softwareVersion, then the AF_initDataCallback ds:5 payload.
    fun parse(html: String): String? {
        // application/ld+json path
        Regex("(?s)<script[^>]*type=[\"']application/ld\\+json[\"'][^>]*>(.*?)</script>")
            .findAll(html).forEach { m ->
                val j = runCatching { JSONObject(m.groupValues[1]) }.getOrNull() ?: return@forEach
                // A missing key gives an empty string, which fails validation, so the next script
                // block is tried.
                valid(j.optString("softwareVersion"))?.let { return it }
            }
        // AF_initDataCallback ds:5 path: node 140 first, then any slot tagged "141".
        Regex("(?s)AF_initDataCallback\\(\\{key:\\s*['\"]ds:5['\"].*?data:(.*?),\\s*sideChannel:")
            .findAll(html).forEach { m ->
                val root = runCatching { JSONArray(m.groupValues[1]) }.getOrNull() ?: return@forEach
                // The details block sits at data[1][2]; a payload with a different shape is
                // skipped.
                val block = node(root, 1, 2) as? JSONArray ?: return@forEach
                valid(node(block, 140, 0, 0, 0) as? String)?.let { return it }
                for (i in 0 until block.length()) {
                    // Tagged slot `[141, [[[v]]]]` directly under this block.
                    val slot = block.optJSONArray(i) ?: continue
                    // The tag is compared as text, so both numeric 141 and string "141" match.
                    if (slot.opt(0)?.toString() == "141") {
                        valid(node(slot, 1, 0, 0, 0) as? String)?.let { return it }
                    }
                }
            }
        // Null when neither source yields a valid version.
        return null
    }

    // Null-safe positional descent through nested JSON arrays.
    private fun node(root: Any?, vararg path: Int): Any? =
        path.fold(root) { acc, key -> (acc as? JSONArray)?.opt(key) }
}
