/*
 * Sends the name state's current value to the repository as the profile name.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer

internal suspend fun updateProfileName(nameState: MutableState<String>) {
    AppContainer.authRepository.updateProfile(nameState.value)
}
