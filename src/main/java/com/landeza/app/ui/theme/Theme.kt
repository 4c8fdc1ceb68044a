package com.landeza.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light palette for colors outside the Material scheme. Tinted backgrounds are the matching base
 * color at 12% alpha. The dark palette uses 14%.
 */
private val LightExtraColors: LandezaExtraColors = run {
    val positive = LightPositive
    val positiveBg = positive.copy(alpha = 0.12f)
    val negative = LightNegative
    val negativeBg = negative.copy(alpha = 0.12f)
    val warning = LightWarning
    val warningBg = warning.copy(alpha = 0.12f)
    val gradientFrom = LightHeroFrom
    val gradientVia = LightHeroMid
    // Mesh tint alpha differs slightly between themes: 0.58 here, 0.55 in dark.
    val navyMeshTintAlpha = 0.58f
    val gradientTo = LightHeroTo
    val scanInradial = listOf(Color.Transparent, Color.Transparent)
    val innerStroke = Color.White.copy(alpha = 0.10f)
    val outerStroke = Color.White.copy(alpha = 0.12f)
    val bodyText = Color.White.copy(alpha = 0.88f)
    val mutedText = Color.White.copy(alpha = 0.82f)
    val accentText = Color.White
    val accentGlow = Color.White
    val accentNeon = LightAccentText
    val statusDot = LightAccent
    val buttonBg = LightPrimary
    // PrimaryPressed is shared by both palettes, so changing it changes light and dark alike.
    val buttonPressed = PrimaryPressed
    val buttonBorder = LightPrimaryBorder
    val textMuted = LightBorderInput
    val errorBorder = LightNegativeBorder
    // NavyPanel starts the data tab gradient in both themes; only the end color differs.
    val dataTabGradientFrom = NavyPanel
    val dataTabGradientTo = Color(0xFF0B0B12)
    // Callers read the parameter names below, and the local names above do not always match them.
    // For example, textMuted fills scanSecondaryBtn and errorBorder fills scanSecondaryBorder.
    // Check the field, not the local, before changing a value.
    LandezaExtraColors(
        positive = positive,
        positiveBg = positiveBg,
        negative = negative,
        negativeBg = negativeBg,
        warning = warning,
        warningBg = warningBg,
        navyGradientFrom = gradientFrom,
        navyGradientVia = gradientVia,
        navyMeshTintAlpha = navyMeshTintAlpha,
        navyGradientTo = gradientTo,
        scanRadialStops = scanInradial,
        scanInnerStroke = innerStroke,
        scanOuterStroke = outerStroke,
        scanBodyText = bodyText,
        scanMutedText = mutedText,
        scanTitleText = accentText,
        scanTitleGradientTo = accentGlow,
        scanTitleGradientVia = accentNeon,
        scanChipDot = statusDot,
        scanGuideTeal = buttonBg,
        scanGuideTealDark = buttonPressed,
        scanGuideTealGlow = buttonBorder,
        scanSecondaryBtn = textMuted,
        scanSecondaryBorder = errorBorder,
        dataTabGradientFrom = dataTabGradientFrom,
        dataTabGradientTo = dataTabGradientTo,
        sheetSurface = LightSurface,
        sheetGrip = LightSheetGrip,
        loginSurface = LoginSurfaceLight,
        loginBorder = LightPrimaryBorder,
        loginTextMuted = LightTextTertiary,
        loginLabel = LightTextSecondary,
        loginIconIdle = LightPrimary,
        loginPositive = LoginPositiveLight,
        loginPositiveBg = LoginPositiveBgLight,
        loginLink = LightAccentText,
        loginHeroProse = LightTextDim,
        loginBadgeLabel = LightAccentText,
        loginHeroBadgeBorder = LightDividerSubtle,
        loginHeroTrackBg = LightSurfaceSunken,
        loginHeroTileBg = LightSurface,
        loginHeroTileBorder = LightSurface,
        loginHeroTileValue = LightText,
        loginHeroFootBg = LightSurfaceSunken,
        loginHeroFootFg = Color(0xFFB3B0C2),
        cameraFrameGradient = listOf(Color.Transparent, Color.Transparent),
        cameraCornerBorderForeground = listOf(LightPrimary, LightPrimary),
        cameraCornerBorderActive = listOf(LightPrimary, LightPrimary),
        cameraIdleButtonContainer = Color.Transparent,
        cameraIdleButtonContent = Color.Transparent,
        cameraGalleryButtonContainer = listOf(Color.Transparent, Color.Transparent),
        cameraCaptureRing = LightPrimary,
        textDim = LightTextDim,
        link = LightAccentText,
        surfaceSunken = LightSurfaceSunken,
        accentText = LightAccentText,
        negativeBorder = LightNegativeBorder,
        primaryBorder = LightPrimaryBorder,
        borderInput = LightBorderInput,
        dividerSubtle = LightDividerSubtle,
        heroFrom = LightHeroFrom,
        heroMid = LightHeroMid,
        heroMidStop = 0.55f,
        heroTo = LightHeroTo,
        heroBorder = outerStroke,
    )
}

/**
 * Dark counterpart of LightExtraColors, with tinted backgrounds at 14% alpha instead of 12%.
 */
private val DarkExtraColors: LandezaExtraColors = run {
    val positive = DarkPositive
    val positiveBg = positive.copy(alpha = 0.14f)
    val negative = DarkNegative
    val negativeBg = negative.copy(alpha = 0.14f)
    val warning = DarkWarning
    val warningBg = warning.copy(alpha = 0.14f)
    val gradientFrom = DarkHeroFrom
    val gradientVia = DarkHeroBase
    val navyMeshTintAlpha = 0.55f
    val gradientTo = DarkHeroTo
    val scanInradial = listOf(Color.Transparent, Color.Transparent)
    val innerStroke = Color.White.copy(alpha = 0.10f)
    val outerStroke = Color.White.copy(alpha = 0.10f)
    val bodyText = Color.White.copy(alpha = 0.85f)
    val mutedText = Color.White.copy(alpha = 0.78f)
    val accentText = Color(0xFF5FF0B0)
    val accentGlow = Color(0xFFFFB4B4)
    val accentNeon = DarkAccentText
    val statusDot = DarkAccent
    // Here the guide fill and its glow are both DarkPrimaryBorder, whereas light fills with
    // LightPrimary.
    val buttonBg = DarkPrimaryBorder
    val buttonPressed = PrimaryPressed
    val buttonBorder = DarkPrimaryBorder
    val textMuted = DarkBorderInput
    val errorBorder = DarkNegativeBorder
    val dataTabGradientFrom = NavyPanel
    val dataTabGradientTo = ScanSurface
    LandezaExtraColors(
        positive = positive,
        positiveBg = positiveBg,
        negative = negative,
        negativeBg = negativeBg,
        warning = warning,
        warningBg = warningBg,
        navyGradientFrom = gradientFrom,
        navyGradientVia = gradientVia,
        navyMeshTintAlpha = navyMeshTintAlpha,
        navyGradientTo = gradientTo,
        scanRadialStops = scanInradial,
        scanInnerStroke = innerStroke,
        scanOuterStroke = outerStroke,
        scanBodyText = bodyText,
        scanMutedText = mutedText,
        scanTitleText = accentText,
        scanTitleGradientTo = accentGlow,
        scanTitleGradientVia = accentNeon,
        scanChipDot = statusDot,
        scanGuideTeal = buttonBg,
        scanGuideTealDark = buttonPressed,
        scanGuideTealGlow = buttonBorder,
        scanSecondaryBtn = textMuted,
        scanSecondaryBorder = errorBorder,
        dataTabGradientFrom = dataTabGradientFrom,
        dataTabGradientTo = dataTabGradientTo,
        sheetSurface = DarkSurface,
        sheetGrip = DarkSheetGrip,
        loginSurface = LoginSurfaceDark,
        loginBorder = DarkPrimaryBorder,
        loginTextMuted = LoginTextMutedDark,
        loginLabel = LoginLabelDark,
        loginIconIdle = DarkPrimary,
        loginPositive = LoginPositiveDark,
        loginPositiveBg = LoginPositiveBgDark,
        loginLink = DarkAccentText,
        loginHeroProse = DarkTextDim,
        loginBadgeLabel = DarkAccentText,
        loginHeroBadgeBorder = DarkDividerSubtle,
        loginHeroTrackBg = DarkSurfaceSunken,
        loginHeroTileBg = DarkSurfaceElevated,
        loginHeroTileBorder = DarkSurface,
        loginHeroTileValue = DarkText,
        loginHeroFootBg = DarkBgSecondary,
        loginHeroFootFg = Color(0xFF4A4660),
        cameraFrameGradient = listOf(Color.Transparent, Color.Transparent),
        cameraCornerBorderForeground = listOf(DarkPrimary, DarkPrimary),
        cameraCornerBorderActive = listOf(DarkPrimaryBorder, DarkPrimaryBorder),
        cameraIdleButtonContainer = Color.Transparent,
        cameraIdleButtonContent = Color.Transparent,
        cameraGalleryButtonContainer = listOf(Color.Transparent, Color.Transparent),
        cameraCaptureRing = DarkPrimaryBorder,
        textDim = DarkTextDim,
        link = DarkAccentText,
        surfaceSunken = DarkSurfaceSunken,
        accentText = DarkAccentText,
        negativeBorder = DarkNegativeBorder,
        primaryBorder = DarkPrimaryBorder,
        borderInput = DarkBorderInput,
        dividerSubtle = DarkDividerSubtle,
        heroFrom = DarkHeroFrom,
        heroMid = DarkHeroBase,
        heroMidStop = 0.55f,
        heroTo = DarkHeroTo,
        heroBorder = outerStroke,
    )
}

/**
 * Defaults to the light palette, so reading it outside LandezaTheme yields light colors rather than
 * failing. Being static, providing a new value recomposes the whole provided subtree instead of
 * only the readers. That fits a value that changes only when the theme flips.
 */
val LocalLandezaExtraColors: ProvidableCompositionLocal<LandezaExtraColors> =
    staticCompositionLocalOf { LightExtraColors }

/**
 * Material roles not passed here keep the lightColorScheme defaults.
 */
private val LightScheme: ColorScheme = run {
    val primary = LightPrimary
    val onPrimaryColor = OnPrimary
    val secondary = LightPrimarySecondary
    val background = LightBg
    val onBackground = LightText
    val surface = LightSurface
    val onSurface = LightText
    val surfaceVariant = LightBgSecondary
    val onSurfaceVariant = LightTextSecondary
    val error = LightNegative
    val outline = LightBorder
    val outlineVariant = LightBorderInput
    lightColorScheme(
        primary = primary,
        onPrimary = onPrimaryColor,
        primaryContainer = LightAccentSoft,
        onPrimaryContainer = LightAccentText,
        secondary = secondary,
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        error = error,
        outline = outline,
        outlineVariant = outlineVariant
    )
}

/**
 * Mirrors LightScheme, with unpassed roles keeping darkColorScheme defaults. OnPrimary is one
 * shared color in both schemes.
 */
private val DarkScheme: ColorScheme = run {
    val primary = DarkPrimary
    val onPrimaryColor = OnPrimary
    val secondary = DarkPrimarySecondary
    val background = DarkBg
    val onBackground = DarkText
    val surface = DarkSurface
    val onSurface = DarkText
    val surfaceVariant = DarkBgSecondary
    val onSurfaceVariant = DarkTextSecondary
    val error = DarkNegative
    val outline = DarkBorder
    val outlineVariant = DarkBorderInput
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimaryColor,
        primaryContainer = DarkAccentSoft,
        onPrimaryContainer = DarkAccentText,
        secondary = secondary,
        background = background,
        onBackground = onBackground,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        error = error,
        outline = outline,
        outlineVariant = outlineVariant
    )
}

/**
 * darkTheme defaults to the system setting read during composition; pass a value to force one
 * theme.
 */
@Composable
fun LandezaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Scheme and extra palette come from the same flag, so Material and Landeza colors never mix
    // themes.
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val extra = if (darkTheme) DarkExtraColors else LightExtraColors
    CompositionLocalProvider(LocalLandezaExtraColors provides extra) {
        // MaterialTheme provides its own LocalTextStyle to its content, so the Landeza default is
        // provided inside that content. Provided outside, it would be overridden.
        MaterialTheme(
            colorScheme = scheme,
            typography = LandezaTypography,
            content = {
                CompositionLocalProvider(
                    LocalTextStyle provides LandezaDefaultTextStyle
                ) {
                    content()
                }
            }
        )
    }
}
