/*
 * Signs the user in with Google, either through the Credential Manager sheet or through an in-app
 * WebView login, and records the sign-in and a profile (name plus a locally saved avatar path) in
 * Store. googleSignIn reads an ID token credential, saves its picture with downloadPhoto and
 * returns the account id. LoginScreen treats reaching the Play testing page as a successful login,
 * then scrapes the account page for a name and avatar unless a profile is already stored. Both
 * paths write the same avatar.jpg in filesDir. signOut deletes that file, clears credential state
 * and all WebView cookies, then calls Store.signOut and Notifier.updatePersistent.
 */
package com.pelsanex.app

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

object Auth {
    /** Launches the native Google sign-in sheet (Credential Manager). Returns the chosen account email or null. */
    suspend fun googleSignIn(activity: Activity): String? = try {
        val cm = CredentialManager.create(activity)
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = cm.getCredential(activity, request)
        val cred = result.credential
        // Only a custom credential of the Google ID token type is accepted; any other credential
        // yields null and leaves Store untouched.
        if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val g = GoogleIdTokenCredential.createFrom(cred.data)
            val path = g.profilePictureUri?.toString()?.let { downloadPhoto(activity, it) }
            // When the display name is missing, the text before '@' in the id is used as the name.
            Store.setProfile(Profile(g.displayName ?: g.id.substringBefore('@'), path))
            g.id // email
        } else null
    } catch (e: Exception) {
        // Any exception raised here is shown through Scanner.message, cut to 80 characters, and
        // the function returns null.
        Scanner.message.value = "Google sign-in: ${(e.message ?: e.javaClass.simpleName).take(80)}"
        null
    }

    /** Clears Google + every site session, wipes the persistent WebView cookies, and drops the saved avatar. */
    suspend fun signOut(ctx: Context) {
        // Wrapped in runCatching so a failure to clear credential state still lets cookies, the
        // avatar and Store be cleared.
        runCatching { CredentialManager.create(ctx).clearCredentialState(ClearCredentialStateRequest()) }
        withContext(Dispatchers.Main) {
            // Runs on the main thread; flush then writes the removal to persistent storage so the
            // session does not return after a restart.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        File(ctx.filesDir, "avatar.jpg").delete()
        Store.signOut()
        Notifier.updatePersistent(ctx)
    }

    suspend fun downloadPhoto(ctx: Context, url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Strips a trailing size suffix and requests a square 256px image, e.g.
            // ".../photo=s96-c" becomes ".../photo=s256-c"; a URL without a suffix just gets
            // "=s256-c" appended.
            val big = url.replace(Regex("=s\\d+(-c)?$"), "") + "=s256-c" // square 256px
            val conn = URL(big).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            // Every download overwrites this one file, so only the latest avatar is kept.
            val out = File(ctx.filesDir, "avatar.jpg")
            conn.inputStream.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            // Timeouts, connection errors and write errors all end in null through getOrNull.
            out.absolutePath
        }.getOrNull()
    }
}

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
    val wvRef = remember { mutableStateOf<WebView?>(null) }
    // When the screen leaves composition, the WebView is stopped, destroyed and its reference
    // cleared.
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
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                webViewClient = object : WebViewClient() {
                    // 0 = watching for sign-in, 1 = scraping the profile
                    var phase = 0
                    var tries = 0
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        // Returning true keeps the WebView from loading the link, so only https
                        // URLs on google.com or its subdomains open here, and links without a host
                        // are dropped.
                        val host = request.url.host ?: return true
                        return !(request.url.scheme == "https" &&
                            (host == "google.com" || host.endsWith(".google.com")))
                    }
                    override fun onPageFinished(view: WebView, url: String) {
                        val host = Uri.parse(url).host ?: return
                        // Reaching the Play testing page while still in phase 0 counts as a
                        // successful login; the flush keeps the new session cookies.
                        if (phase == 0 && host == "play.google.com" && url.contains("/apps/testing")) {
                            CookieManager.getInstance().flush()
                            Store.setSignedIn(true)
                            phase = 1
                            // Already cached from a previous sign-in?
                            if (Store.profile.value != null) {
                                onDone()
                            } else {
                                // No stored profile, so the account page is loaded and handled by
                                // the phase 1 branch.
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
                                // A label such as "Google Account: Ann Lee (x)" becomes "Ann Lee":
                                // the prefix is removed, the first line is kept, and the text
                                // before "(" is trimmed.
                                val name = obj.optString("l").removePrefix("Google Account:")
                                    .trim().lines().first().substringBefore("(").trim()
                                val imgUrl = obj.optString("i")
                                if (name.isNotEmpty()) {
                                    // Download the avatar off the main thread
                                    Thread {
                                        // Only URLs starting with http are downloaded; runBlocking
                                        // just blocks this background thread.
                                        val photo = if (imgUrl.startsWith("http"))
                                            runBlocking { Auth.downloadPhoto(ctx, imgUrl) } else null
                                        // Posting back to the WebView's thread runs the Store
                                        // update and onDone on the UI thread.
                                        view.post {
                                            Store.setProfile(Profile(name, photo))
                                            onDone()
                                        }
                                    }.start()
                                    return@evaluateJavascript
                                }
                            }
                            // Allows eight attempts, 1.5 s apart; after the eighth failure onDone
                            // is called without a profile.
                            if (++tries < 8) view.postDelayed({ scrape(view) }, 1500)
                            else onDone()   // login worked; profile just couldn't be read
                        }
                    }
                }
                // The email is URL-encoded as a prefill hint; a null email adds nothing.
                val hint = email?.let { "&Email=" + Uri.encode(it) } ?: ""
                // The continue target is the Play testing page that onPageFinished watches for.
                loadUrl(
                    "https://accounts.google.com/ServiceLogin?service=googleplay&continue=" +
                        Uri.encode("https://play.google.com/apps/testing/com.android.chrome?hl=en") + hint
                )
            }
        }
    )
}
