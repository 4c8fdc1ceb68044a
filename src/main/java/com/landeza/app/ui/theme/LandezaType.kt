/*
 * Defines the app's text roles as TextStyle values, each made by one call to role with a size,
 * weight, lineHeight and optional tracking and tnum; callers choose a role such as body or amount
 * instead of a raw size.
 */
package com.landeza.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Semantic type scale. Use the role, not the raw size.
 */
object LandezaType {
    /**
     * Only display, displaySm and amount pass tnum = true; roles that omit tracking or tnum take
     * role's defaults.
     */
    val display   = role(36, FontWeight.SemiBold, lineHeight = 1.10f, tracking = -0.025f, tnum = true)
    val displaySm = role(28, FontWeight.SemiBold, lineHeight = 1.15f, tracking = -0.020f, tnum = true)
    val headline  = role(24, FontWeight.SemiBold, lineHeight = 1.20f, tracking = -0.015f)
    val title     = role(18, FontWeight.SemiBold, lineHeight = 1.30f, tracking = -0.005f)
    val titleSm   = role(16, FontWeight.SemiBold, lineHeight = 1.35f)
    /**
     * amount has titleSm's size and weight but a lineHeight of 1.30 instead of 1.35, and it sets
     * tnum.
     */
    val amount    = role(16, FontWeight.SemiBold, lineHeight = 1.30f, tnum = true)
    val body      = role(16, FontWeight.Normal,   lineHeight = 1.50f)
    val bodySm    = role(14, FontWeight.Normal,   lineHeight = 1.45f)
    val label     = role(14, FontWeight.SemiBold, lineHeight = 1.30f)
    val overline  = role(12, FontWeight.SemiBold, lineHeight = 1.30f, tracking = 0.05f)
    val caption   = role(12, FontWeight.Normal,   lineHeight = 1.45f)
}
