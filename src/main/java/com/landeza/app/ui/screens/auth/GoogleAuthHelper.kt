package com.landeza.app.ui.screens.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellationException

/** Google sign-in through Credential Manager: yields the Google ID token for the backend. */
object GoogleAuthHelper {
    /**
     * Every failure comes back as a failed Result, a dismissed sheet as
     * GetCredentialCancellationException (the caller keeps that one quiet).
     */
    suspend fun getIdToken(context: Context, webClientId: String): Result<String> = try {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        Result.success(GoogleIdTokenCredential.createFrom(credential.data).idToken)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
