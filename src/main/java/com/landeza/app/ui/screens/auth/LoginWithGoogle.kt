package com.landeza.app.ui.screens.auth

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.credentials.exceptions.GetCredentialCancellationException

import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/** Signs in with Google via Credential Manager, then exchanges the ID token with the backend. */
suspend fun loginWithGoogle(
    context: Context,
    onLoginSuccess: () -> Unit,
    googleLoading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // getOrThrow rethrows a backend failure inside mapCatching, so one onFailure handles both the
    // Credential Manager and backend errors.
    val result = GoogleAuthHelper.getIdToken(context, "").mapCatching { idToken ->
        AppContainer.authRepository.loginWithGoogle(idToken).getOrThrow()
    }
    result
        .onSuccess {
            // User data is refreshed before googleLoading is cleared and onLoginSuccess runs.
            AppContainer.refreshUserData()
            googleLoading.value = false
            onLoginSuccess()
        }
        .onFailure {
            googleLoading.value = false
            // The user dismissing the Google sheet is not an error - stay quiet.
            error.value = if (it is GetCredentialCancellationException) {
                null
            } else {
                it.toUserMessage(tr(StringKey.AUTH_GOOGLE_ERR))
            }
        }
}
