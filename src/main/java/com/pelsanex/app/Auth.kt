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

object Auth {
    /** Launches the native Google sign-in sheet (Credential Manager). Returns the chosen account email or null. */
    suspend fun googleSignIn(activity: Activity): String? = try {
        val cm = CredentialManager.create(activity)
        val option = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val result = cm.getCredential(activity, request)
        val cred = result.credential
        if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val g = GoogleIdTokenCredential.createFrom(cred.data)
            val path = g.profilePictureUri?.toString()?.let { downloadPhoto(activity, it) }
            Store.setProfile(Profile(g.displayName ?: g.id.substringBefore('@'), path))
            g.id // email
        } else null
    } catch (e: Exception) {
        // Uses the exception class name when there is no message, capped at 80 characters.
        Scanner.message.value = "Google sign-in: ${(e.message ?: e.javaClass.simpleName).take(80)}"
        null
    }

    /** Clears Google + every site session, wipes the persistent WebView cookies, and drops the saved avatar. */
    suspend fun signOut(ctx: Context) {
        // A failed credential clear must not stop the local cookie, avatar and session wipe below.
        runCatching { CredentialManager.create(ctx).clearCredentialState(ClearCredentialStateRequest()) }
        // CookieManager is used on the main thread. flush() writes the removal to disk so it
        // outlasts the process.
        withContext(Dispatchers.Main) {
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.CookieManager.getInstance().flush()
        }
        File(ctx.filesDir, "avatar.jpg").delete()
        Store.signOut()
        Notifier.updatePersistent(ctx)
    }

    suspend fun downloadPhoto(ctx: Context, url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Strips a trailing size suffix, then asks for a square 256px image. For example,
            // "…/p=s96-c" becomes "…/p=s256-c". A URL without a suffix just gets "=s256-c"
            // appended.
            val big = url.replace(Regex("=s\\d+(-c)?$"), "") + "=s256-c" // square 256px
            val conn = URL(big).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 15_000
            val out = File(ctx.filesDir, "avatar.jpg")
            conn.inputStream.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            out.absolutePath
        }.getOrNull()
    }
}
