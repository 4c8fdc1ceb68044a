/*
 * Sends the typed email and password to the auth repository and reports the outcome through the
 * given Compose state.
 */
package com.landeza.app.ui.screens.auth

import androidx.compose.runtime.MutableState

import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/** Logs the user in with the entered email and password. */
suspend fun loginWithCredentials(
    email: MutableState<String>,
    password: MutableState<String>,
    onLoginSuccess: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // This function only clears loading and only sets error on failure, so the caller sets loading
    // to true and resets error before calling.
    val result = AppContainer.authRepository.login(email.value, password.value)
    result
        .onSuccess {
            AppContainer.refreshUserData()
            loading.value = false
            onLoginSuccess()
        }
        .onFailure {
            loading.value = false
            // The bad-credentials text is passed to toUserMessage along with the error.
            error.value = it.toUserMessage(tr(StringKey.AUTH_BAD_CREDENTIALS))
        }
}
