// Stand-in for the browser engine behind the login screen's WebView. Robolectric's WebView only
// records what it is asked to load; step() plays the engine's part that LoginScreen waits for:
// it loads the page last asked for from the (stand-in) server, asks the WebViewClient about each
// redirect as a WebView does, keeps the cookies the pages set in CookieManager (a Domain cookie
// reaches every host of that domain the load passes), reports onPageFinished for the URL
// reached, and answers a script that reads the "Google Account" link from the page shown.
package com.pelsanex.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.jsoup.Jsoup
import org.robolectric.Shadows.shadowOf

object LoginBrowserStandIn {
    private var view: WebView? = null
    private var loaded: String? = null
    private var answered: ValueCallback<String>? = null
    private var page = ""; private var pageUrl = ""

    /** The WebView shown under [root], if any. */
    fun find(root: View): WebView? = root as? WebView ?: (root as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
    }

    /** Does the engine's next piece of work for [wv]; false when there is none. */
    fun step(wv: WebView): Boolean {
        if (wv !== view) { view = wv; loaded = null; answered = null }
        val shadow = shadowOf(wv)
        val client = shadow.webViewClient ?: return false
        val url = shadow.lastLoadedUrl
        if (url != null && url != loaded) { loaded = url; load(wv, client, url); return true }
        val script = shadow.lastEvaluatedJavascriptCallback
        if (script != null && script !== answered) {
            answered = script
            val link = Jsoup.parse(page, pageUrl).selectFirst("a[aria-label^='Google Account']")
            val value = link?.let {
                JSONObject().put("l", it.attr("aria-label")).put("i", it.selectFirst("img")?.absUrl("src") ?: "").toString()
            } ?: ""
            script.onReceiveValue(JSONObject.quote(value))
            return true
        }
        return false
    }

    private fun load(wv: WebView, client: WebViewClient, start: String) {
        val cookies = CookieManager.getInstance()
        val domainCookies = mutableListOf<Pair<String, String>>()
        var url = start
        repeat(10) {
            val host = Uri.parse(url).host ?: return
            domainCookies.filter { host.endsWith(it.first) }.forEach { cookies.setCookie(url, it.second) }
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", wv.settings.userAgentString)
            cookies.getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
            val code = conn.responseCode
            conn.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { c ->
                cookies.setCookie(url, c)
                Regex("(?i);\\s*domain=\\.?([^;]+)").find(c)?.let { domainCookies += it.groupValues[1] to c }
            }
            if (code in 300..399) {
                val next = URL(URL(url), conn.getHeaderField("Location")).toString()
                conn.disconnect()
                if (client.shouldOverrideUrlLoading(wv, Request(Uri.parse(next)))) return
                url = next
                return@repeat
            }
            page = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            pageUrl = url
            conn.disconnect()
            client.onPageFinished(wv, url)
            return
        }
    }

    private class Request(private val uri: Uri) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
