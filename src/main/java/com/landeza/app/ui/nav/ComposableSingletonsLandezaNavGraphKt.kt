package com.landeza.app.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.landeza.app.ui.screens.reports.ReportsScreen

/**
 * Holds the content of the reports route as a single shared `@Composable` lambda.
 */
public object ComposableSingletonsLandezaNavGraphKt {
    /**
     * A static field holding one instance, so the same lambda is reused rather than built again on
     * each use.
     */
    @JvmField
    public val lambda1009689645: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit =
        @Composable { _, _ -> ReportsScreen() }
}
