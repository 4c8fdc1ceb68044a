package com.landeza.app.ui.nav

import androidx.navigation.NavHostController
import com.landeza.app.data.AppContainer

/**
 * Logs out and lands back on the login as the new root.
 */
internal class LogoutToLoginAction(
    private val navController: NavHostController,
) {
    suspend operator fun invoke() {
        // Logout finishes first, so the login becomes the root only afterwards.
        AppContainer.authRepository.logout()
        navigateAsRoot(navController, LandezaDestinations.LOGIN)
    }
}
