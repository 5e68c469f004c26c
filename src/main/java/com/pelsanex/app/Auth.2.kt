package com.pelsanex.app

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// ── Google sign-in ───────────────────────────────────────────────────────────
const val WEB_UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) " +
    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"

/** Reads the Google Account link's aria-label and avatar src. */
private const val SCRAPE_JS =
    "(function(){var a=document.querySelector('a[aria-label^=\"Google Account\"]');" +
    "if(!a)return '';var img=a.querySelector('img');" +
    "return JSON.stringify({l:a.getAttribute('aria-label')||'',i:img?img.src:''});})()"

@Composable
fun LoginScreen(email: String?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Holds the WebView so it can be stopped and destroyed when this screen leaves composition.
    val wvRef = remember { mutableStateOf<WebView?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            wvRef.value?.stopLoading()
            wvRef.value?.destroy()
            wvRef.value = null
        }
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                wvRef.value = this
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.userAgentString = WEB_UA
                CookieManager.getInstance().setAcceptCookie(true)
                // Sign-in moves between several google.com hosts, so the WebView accepts cookies
                // from all of them.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                webViewClient = object : WebViewClient() {
                    // 0 = watching for sign-in, 1 = scraping the profile
                    var phase = 0
                    var tries = 0
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        // Returning true cancels navigation, so a URL without a host is blocked.
                        // Only https pages on google.com or its subdomains load inside the
                        // WebView.
                        val host = request.url.host ?: return true
                        return !(request.url.scheme == "https" &&
                            (host == "google.com" || host.endsWith(".google.com")))
                    }
                    override fun onPageFinished(view: WebView, url: String) {
                        val host = Uri.parse(url).host ?: return
                        // Reaching the testing page means sign-in succeeded. Setting phase to 1
                        // stops later loads of this page from repeating the step.
                        if (phase == 0 && host == "play.google.com" && url.contains("/apps/testing")) {
                            // Writes the session cookies to storage before the account is marked
                            // signed in.
                            CookieManager.getInstance().flush()
                            Store.setSignedIn(true)
                            phase = 1
                            // Already cached from a previous sign-in?
                            if (Store.profile.value != null) {
                                onDone()
                            } else {
                                // The account page is where the profile name and avatar can be
                                // read.
                                view.loadUrl("https://myaccount.google.com/")
                            }
                        } else if (phase == 1 && host == "myaccount.google.com") {
                            // Wait before reading the account link
                            view.postDelayed({ scrape(view) }, 1500)
                        }
                    }
                    fun scrape(view: WebView) {
                        view.evaluateJavascript(SCRAPE_JS) { result ->
                            val json = runCatching { JSONObject("{\"v\":$result}").getString("v") }.getOrDefault("")
                            if (json.isNotEmpty()) {
                                val obj = JSONObject(json)
                                // For example, a label like "Google Account: <name>\n(<email>)"
                                // gives "<name>". Only the text on the first line, before "(", is
                                // kept.
                                val name = obj.optString("l").removePrefix("Google Account:")
                                    .trim().lines().first().substringBefore("(").trim()
                                val imgUrl = obj.optString("i")
                                if (name.isNotEmpty()) {
                                    // Download the avatar off the main thread
                                    Thread {
                                        // Avatars without an http(s) URL are stored as a null
                                        // photo.
                                        val photo = if (imgUrl.startsWith("http"))
                                            runBlocking { Auth.downloadPhoto(ctx, imgUrl) } else null
                                        // Hands control back to the WebView's UI thread before
                                        // updating Store and finishing.
                                        view.post {
                                            Store.setProfile(Profile(name, photo))
                                            onDone()
                                        }
                                    }.start()
                                    // Skips the retry path, because the download thread calls
                                    // onDone.
                                    return@evaluateJavascript
                                }
                            }
                            // Allows up to 8 reads 1.5 s apart, about 12 s in all, before giving
                            // up.
                            if (++tries < 8) view.postDelayed({ scrape(view) }, 1500)
                            else onDone()   // login worked; profile just couldn't be read
                        }
                    }
                }
                // With no email, no hint is added and the URL stays valid.
                val hint = email?.let { "&Email=" + Uri.encode(it) } ?: ""
                loadUrl(
                    "https://accounts.google.com/ServiceLogin?service=googleplay&continue=" +
                        Uri.encode("https://play.google.com/apps/testing/com.android.chrome?hl=en") + hint
                )
            }
        }
    )
}
