package com.landeza.app.ui.nav

import androidx.navigation.NavHostController
import com.landeza.app.data.AppContainer

/**
 * Logs out like the way to the login does, but lands on the registration as the new root.
 */
internal class LogoutToRegisterAction(
    private val navController: NavHostController,
) {
    suspend operator fun invoke() {
        // As in LogoutToLoginAction, logout returns before the registration becomes the root.
        AppContainer.authRepository.logout()
        navigateAsRoot(navController, LandezaDestinations.REGISTER)
    }
}
