/*
 * Sets up app typography. Six weights of the Inter variable font form LandezaFontFamily, and
 * role() turns size, weight, line height and tracking into a TextStyle on that family.
 * LandezaTypography then assigns styles to Material's slots for MaterialTheme.
 */
package com.landeza.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.landeza.app.R

/**
 * Every call uses the same variable font file. The weight both labels the face for matching and
 * sets the wght axis, so inter(600) is matched as FontWeight(600) and drawn at 600.
 */
private fun inter(weight: Int): Font = Font(
    R.font.inter_variable,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight))
)

val LandezaFontFamily = FontFamily(
    inter(300),
    inter(400),
    inter(500),
    inter(600),
    inter(700),
    inter(800),
)

/** Applied at theme root so text without an explicit family still uses Inter. */
val LandezaDefaultTextStyle = TextStyle(fontFamily = LandezaFontFamily)

/**
 * Line height is in em, a multiple of font size, and tracking is a fraction of size. For example,
 * role(24, SemiBold, 1.25f, -0.015f) gives 30sp lines and -0.36sp letter spacing.
 */
internal fun role(
    size: Int,
    weight: FontWeight,
    lineHeight: Float,
    tracking: Float = 0f,
    tnum: Boolean = false,
): TextStyle = TextStyle(
    fontFamily = LandezaFontFamily,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.em,
    letterSpacing = (size * tracking).sp,
    fontFeatureSettings = if (tnum) "tnum" else null,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Some slots share a style: headlineSmall and titleLarge both use title, and titleSmall and
 * labelLarge both use label.
 */
val LandezaTypography = Typography(
    displayLarge = LandezaType.display,
    displaySmall = LandezaType.displaySm,
    headlineLarge = LandezaType.headline,
    headlineMedium = role(24, FontWeight.SemiBold, 1.25f, -0.015f),
    headlineSmall = LandezaType.title,
    titleLarge = LandezaType.title,
    titleMedium = LandezaType.titleSm,
    titleSmall = LandezaType.label,
    bodyLarge = LandezaType.body,
    bodyMedium = LandezaType.bodySm,
    bodySmall = LandezaType.caption,
    labelLarge = LandezaType.label,
    labelMedium = role(12, FontWeight.SemiBold, 1.3f),
    labelSmall = LandezaType.overline,
)
