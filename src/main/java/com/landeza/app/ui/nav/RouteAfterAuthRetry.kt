package com.landeza.app.ui.nav

import androidx.navigation.NavHostController

/** Routes onward once authentication has finished, from a second entry point. */
internal class RouteAfterAuthRetry(
    private val navController: NavHostController,
) {
    /**
     * Same call as RouteAfterAuthAction; both entry points route identically.
     */
    suspend operator fun invoke() = routeAfterAuth(
        navController,
    )
}
