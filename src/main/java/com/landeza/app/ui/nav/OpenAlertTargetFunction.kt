package com.landeza.app.ui.nav

import androidx.navigation.NavHostController
import com.landeza.app.ui.AlertTarget

/**
 * Opens the screen an [AlertTarget] points to.
 */
internal class OpenAlertTargetFunction(
    private val navController: NavHostController,
) : (AlertTarget) -> Unit {
    /**
     * As a function type, this fits wherever an (AlertTarget) -> Unit callback is expected.
     */
    override operator fun invoke(target: AlertTarget) {
        openAlertTarget(navController, target)
    }
}
