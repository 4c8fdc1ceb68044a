package com.landeza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand tone ramp.
 */
object BrandColors {
    val lilac = Color(0xFFBDEBD6)
    val violet400 = Color(0xFF65D6A8)
    val violet500 = Color(0xFF39A980)
    val violet600 = Color(0xFF125C40)
    val indigo = Color(0xFF187653)

    // Same hues as violet500, violet600 and violet400.
    val electric = Color(0xFF39A980)
    val blue     = Color(0xFF125C40)
    val cyan     = Color(0xFF65D6A8)
}
