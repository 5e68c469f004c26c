// Stand-in for the Google sign-in service that Credential Manager reaches on a phone. It is
// registered on the Robolectric phone the way androidx.credentials finds a provider
// (a service carrying androidx.credentials.CREDENTIAL_PROVIDER_KEY), so Auth.googleSignIn runs
// the real CredentialManager and googleid code. It answers a Sign in with Google request with a
// Google ID token credential for the account that play-data.txt names (the same account the
// stand-in Play server's account page shows), with an unsigned token; clearing always succeeds.
package com.pelsanex.app

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

@Suppress("unused") // made by androidx.credentials from the registered service's meta-data
class SignInStandIn(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val asked = request.credentialOptions.any { it is GetSignInWithGoogleOption }
        executor.execute {
            if (!asked || PlayStandIn.email.isEmpty()) callback.onError(NoCredentialException())
            else callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                .setId(PlayStandIn.email).setDisplayName(PlayStandIn.name)
                .setProfilePictureUri(Uri.parse(PlayStandIn.avatarUrl())).setIdToken(token()).build()))
        }
    }

    private fun token(): String {
        fun part(o: JSONObject) = Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part(JSONObject().put("alg", "none")) + "." +
            part(JSONObject().put("email", PlayStandIn.email).put("name", PlayStandIn.name)) + "."
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    companion object {
        fun register(app: Application) = shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName; name = "com.pelsanex.app.SignInService"; exported = false
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", SignInStandIn::class.java.name) }
        })
    }
}
