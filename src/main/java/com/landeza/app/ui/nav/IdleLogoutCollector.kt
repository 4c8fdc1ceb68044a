package com.landeza.app.ui.nav

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import com.landeza.app.ui.StringKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to the idle timeout: navigates back to the login as the new root and shows the idle hint.
 */
internal class IdleLogoutCollector(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val t: (StringKey) -> String,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Unlike SessionEndedCollector, no repository cleanup runs here, only navigation and the
        // hint.
        navigateAsRoot(navController, LandezaDestinations.LOGIN)
        // Suspends until dismissed, delaying the next emission.
        snackbarHostState.showSnackbar(t(StringKey.COMMON_SESSION_IDLE))
    }
}
