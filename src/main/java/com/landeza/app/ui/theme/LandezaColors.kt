package com.landeza.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Access to Landeza tokens with the same call-site ergonomics as Material's `colorScheme`.
 */
object LandezaColors {
    val current: LandezaExtraColors
        /**
         * Reads the nearest provided LocalLandezaExtraColors; callable only during composition.
         */
        @Composable @ReadOnlyComposable get() = LocalLandezaExtraColors.current
}
