package com.landeza.app.ui.nav

import androidx.navigation.NavHostController

/** Routes onward once authentication has finished. */
internal class RouteAfterAuthAction(
    private val navController: NavHostController,
) {
    /**
     * Holds its NavHostController so routeAfterAuth can be passed on as a callable.
     */
    suspend operator fun invoke() = routeAfterAuth(
        navController,
    )
}
