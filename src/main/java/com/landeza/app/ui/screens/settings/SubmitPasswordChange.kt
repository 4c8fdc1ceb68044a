/*
 * Submits a password change through authRepository and writes the outcome into form state. On
 * success the stored user gets hasPassword set, a message is shown and the screen goes back.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.isUnauthorized
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

internal suspend fun submitPasswordChange(
    current: MutableState<String>,
    next: MutableState<String>,
    needsCurrent: Boolean,
    onBack: () -> Unit,
    errors: MutableState<PasswordErrors>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    AppContainer.authRepository
        .changePassword(current.value, next.value)
        .onSuccess {
            // The account now has a password set.
            AppContainer.authRepository.updateUser { it.copy(hasPassword = true) }
            // needsCurrent only selects the text: SET_PW_DONE for a change, SET_PW_CREATED for a
            // first password.
            Snack.show(tr(if (needsCurrent) StringKey.SET_PW_DONE else StringKey.SET_PW_CREATED))
            onBack()
        }.onFailure {
            // Unauthorized marks the current-password field; other failures set the general error.
            if (it.isUnauthorized()) errors.value = PasswordErrors(current = StringKey.SET_PW_WRONG)
            else error.value = it.toUserMessage(tr(StringKey.SET_PW_WRONG))
        }
    busy.value = false
}
