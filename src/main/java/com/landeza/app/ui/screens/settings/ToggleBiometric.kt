/*
 * Every failure path ends in a snackbar. A missing hosting FragmentActivity, unavailable
 * biometrics and a cipher that throws on creation all show the same unavailable message. A failure
 * from enableBiometric shows its own user message, with BIO_ENABLE_ERR as the fallback text.
 */
package com.landeza.app.ui.screens.settings

import android.content.Context
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.biometricsAvailable
import com.landeza.app.ui.components.confirmBiometric
import com.landeza.app.ui.components.findFragmentActivity

// Turning biometric unlock on requires a confirmed prompt; the cipher it
// unlocks is handed to the repository. Turning it off needs no prompt.
internal suspend fun toggleBiometric(on: Boolean, context: Context) {
    if (!on) {
        AppContainer.authRepository.disableBiometric()
        return
    }
    val activity = findFragmentActivity(context)
    // The cipher is only created when an activity exists and biometrics are available, and
    // runCatching turns any exception from newEncryptCipher into null.
    val cipher = if (activity != null && biometricsAvailable(context)) {
        runCatching { AppContainer.biometricStore.newEncryptCipher() }.getOrNull()
    } else null
    if (activity == null || cipher == null) {
        Snack.show(tr(StringKey.BIO_UNAVAILABLE))
        return
    }
    // A null result returns silently and leaves the setting unchanged.
    val ready = confirmBiometric(
        activity,
        tr(StringKey.BIO_PROMPT_TITLE),
        tr(StringKey.BIO_PROMPT_ENABLE),
        tr(StringKey.BIO_PROMPT_CANCEL),
        cipher,
    ) ?: return   // cancelled
    AppContainer.authRepository.enableBiometric(ready)
        .onFailure { Snack.show(it.toUserMessage(tr(StringKey.BIO_ENABLE_ERR))) }
}
