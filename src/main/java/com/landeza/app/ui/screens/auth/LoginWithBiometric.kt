/*
 * Signs in by biometric: it finds the hosting FragmentActivity, gets a decrypt cipher from the
 * biometric store, has the user confirm it through a biometric prompt, then passes the confirmed
 * cipher to the auth repository. Progress and errors go back through the given Compose state
 * holders. On success it refreshes user data before calling onLoginSuccess.
 */
package com.landeza.app.ui.screens.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.confirmBiometric
import com.landeza.app.ui.components.findFragmentActivity
import com.landeza.app.ui.tr

/** Signs in with the Keystore-bound biometric credential - no password involved. */
suspend fun loginWithBiometric(
    context: Context,
    error: MutableState<String?>,
    biometricLoading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
) {
    // With no FragmentActivity no prompt can be shown, so it returns without touching error or
    // loading.
    val activity = findFragmentActivity(context) ?: return
    val cipher = AppContainer.biometricStore.decryptCipher()
    if (cipher == null) {
        error.value = tr(StringKey.BIO_LOGIN_ERR)
        return
    }
    // A null result returns quietly, leaving error and loading as they were.
    val biometricCipher = confirmBiometric(
        activity = activity,
        title = tr(StringKey.BIO_PROMPT_TITLE),
        subtitle = tr(StringKey.BIO_PROMPT_LOGIN),
        negativeButton = tr(StringKey.BIO_PROMPT_CANCEL),
        cipher = cipher
    ) ?: return

    // Loading turns on only after the prompt closes, so it is never shown while the prompt is
    // open.
    biometricLoading.value = true
    error.value = null
    val result = AppContainer.authRepository.loginWithBiometric(biometricCipher)
    result
        .onSuccess {
            AppContainer.refreshUserData()
            biometricLoading.value = false
            onLoginSuccess()
        }
        .onFailure {
            biometricLoading.value = false
            error.value = it.toUserMessage(tr(StringKey.BIO_LOGIN_ERR))
        }
}
