package com.landeza.app.ui.nav

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to an ended session: lets the auth repository clean up, navigates back to the login
 * as the new root and shows a hint that tells whether the session ended by idling or expired.
 */
internal class SessionEndedCollector(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val t: (StringKey) -> String,
) : FlowCollector<com.landeza.app.data.local.SessionEndReason> {
    override suspend fun emit(value: com.landeza.app.data.local.SessionEndReason) {
        // Repository cleanup runs before the navigation, so the login root appears only after it
        // returns.
        AppContainer.authRepository.onSessionEnded()
        navigateAsRoot(navController, LandezaDestinations.LOGIN)
        // Every reason other than IDLE shows the expired hint.
        val key = if (value == com.landeza.app.data.local.SessionEndReason.IDLE) {
            StringKey.COMMON_SESSION_IDLE
        } else {
            StringKey.COMMON_SESSION_EXPIRED
        }
        // showSnackbar suspends until the snackbar is dismissed, so the next value is collected
        // only after that.
        snackbarHostState.showSnackbar(t(key))
    }
}
