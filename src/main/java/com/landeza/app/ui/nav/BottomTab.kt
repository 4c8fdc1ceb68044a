package com.landeza.app.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector
import com.landeza.app.ui.StringKey

/**
 * A bottom navigation tab: its route, the key of its label and its icon.
 */
internal data class BottomTab(
    val route: String,
    val labelKey: StringKey,
    val icon: ImageVector,
)
