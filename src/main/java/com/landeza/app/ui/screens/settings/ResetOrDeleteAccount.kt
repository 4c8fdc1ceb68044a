/*
 * Runs the reset-data or delete-account call with the entered password and routes the result into
 * screen state. Deleting calls onDeleted; resetting refreshes user data, shows a confirmation and
 * goes back.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.isUnauthorized
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

internal suspend fun resetOrDeleteAccount(
    reset: Boolean,
    password: MutableState<String>,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    (if (reset) AppContainer.authRepository.resetData(password.value)
    else AppContainer.authRepository.deleteAccount(password.value))
        .onSuccess {
            if (!reset) onDeleted() else {
                // Reload the user's data after the reset before leaving the screen.
                AppContainer.refreshUserData()
                Snack.show(tr(StringKey.SET_RESET_DONE))
                onBack()
            }
        }.onFailure {
            // Unauthorized is reported as a wrong password; other failures pass the SET_PW_WRONG
            // text to toUserMessage.
            error.value =
                if (it.isUnauthorized()) tr(StringKey.SET_PW_WRONG)
                else it.toUserMessage(tr(StringKey.SET_PW_WRONG))
        }
    // Runs after either outcome, even after onBack or onDeleted.
    busy.value = false
}
