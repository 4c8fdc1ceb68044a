/*
 * Defines the app's color theming as two fixed pairs, light and dark, each made of a Material
 * ColorScheme and a LandezaExtraColors palette for colors Material has no role for. All four
 * objects are built once from named color values. LandezaTheme picks one pair from a single
 * dark-mode flag. It provides the extra palette and a reduced-motion value through composition
 * locals, then wraps the content in MaterialTheme with the chosen scheme and LandezaTypography.
 * LandezaDefaultTextStyle is provided inside MaterialTheme, and that nesting order matters because
 * MaterialTheme sets LocalTextStyle itself.
 */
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
 * Each tinted background keeps its base color's RGB and replaces the alpha with 0.12, e.g.
 * positiveBg is lightPositive at 12% opacity; the dark palette uses 0.14. Local names do not
 * always match the field they feed (textMuted becomes scanSecondaryBtn, errorBorder becomes
 * scanSecondaryBorder), so trace a color by the constructor argument it is passed to.
 */
private val LightExtraColors: LandezaExtraColors = run {
    val positive = lightPositive
    val positiveBg = positive.copy(alpha = 0.12f)
    val negative = lightNegative
    val negativeBg = negative.copy(alpha = 0.12f)
    val warning = lightWarning
    val warningBg = warning.copy(alpha = 0.12f)
    val gradientFrom = lightHeroFrom
    val gradientVia = lightHeroMid
    // A bare alpha fraction passed through unchanged to navyMeshTintAlpha: 0.58 here against 0.55
    // in the dark palette.
    val navyMeshTintAlpha = 0.58f
    val gradientTo = lightHeroTo
    // Both stops are transparent, so any radial gradient built from scanRadialStops paints
    // nothing; the dark palette does the same.
    val scanInradial = listOf(Color.Transparent, Color.Transparent)
    // Scan strokes and text are white at partial opacity in both palettes and differ only in
    // alpha: here 0.10 and 0.12 for the strokes and 0.88 and 0.82 for the text, in dark 0.10,
    // 0.10, 0.85 and 0.78.
    val innerStroke = Color.White.copy(alpha = 0.10f)
    val outerStroke = Color.White.copy(alpha = 0.12f)
    val bodyText = Color.White.copy(alpha = 0.88f)
    val mutedText = Color.White.copy(alpha = 0.82f)
    // Title text and the title gradient's end are both plain white here, while the dark palette
    // uses two distinct literal colors.
    val accentText = Color.White
    val accentGlow = Color.White
    val accentNeon = lightAccentText
    val statusDot = lightAccent
    // scanGuideTeal is lightPrimary here but darkPrimaryBorder in the dark palette; primaryPressed
    // on the next line is shared by both palettes.
    val buttonBg = lightPrimary
    val buttonPressed = primaryPressed
    val buttonBorder = lightPrimaryBorder
    val textMuted = lightBorderInput
    val errorBorder = lightNegativeBorder
    // The data tab gradient starts at navyPanel in both palettes and ends at a literal color here
    // but at scanSurface in dark.
    val dataTabGradientFrom = navyPanel
    val dataTabGradientTo = Color(0xFF0B0B12)
    // heroBorder reuses outerStroke, so changing that alpha moves both scanOuterStroke and the
    // hero border. The hero fields repeat the navy gradient sources, and heroMidStop is 0.55 in
    // both palettes. In this palette loginHeroTileBorder equals loginHeroTileBg (both
    // lightSurface), and the camera idle and gallery colors are fully transparent.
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
        sheetSurface = lightSurface,
        sheetGrip = lightSheetGrip,
        loginSurface = loginSurfaceLight,
        loginBorder = lightPrimaryBorder,
        loginTextMuted = lightTextTertiary,
        loginLabel = lightTextSecondary,
        loginIconIdle = lightPrimary,
        loginPositive = loginPositiveLight,
        loginPositiveBg = loginPositiveBgLight,
        loginLink = lightAccentText,
        loginHeroProse = lightTextDim,
        loginBadgeLabel = lightAccentText,
        loginHeroBadgeBorder = lightDividerSubtle,
        loginHeroTrackBg = lightSurfaceSunken,
        loginHeroTileBg = lightSurface,
        loginHeroTileBorder = lightSurface,
        loginHeroTileValue = lightText,
        loginHeroFootBg = lightSurfaceSunken,
        loginHeroFootFg = Color(0xFFB3B0C2),
        cameraFrameGradient = listOf(Color.Transparent, Color.Transparent),
        cameraCornerBorderForeground = listOf(lightPrimary, lightPrimary),
        cameraCornerBorderActive = listOf(lightPrimary, lightPrimary),
        cameraIdleButtonContainer = Color.Transparent,
        cameraIdleButtonContent = Color.Transparent,
        cameraGalleryButtonContainer = listOf(Color.Transparent, Color.Transparent),
        cameraCaptureRing = lightPrimary,
        textDim = lightTextDim,
        link = lightAccentText,
        surfaceSunken = lightSurfaceSunken,
        accentText = lightAccentText,
        negativeBorder = lightNegativeBorder,
        primaryBorder = lightPrimaryBorder,
        borderInput = lightBorderInput,
        dividerSubtle = lightDividerSubtle,
        heroFrom = lightHeroFrom,
        heroMid = lightHeroMid,
        heroMidStop = 0.55f,
        heroTo = lightHeroTo,
        heroBorder = outerStroke,
    )
}

/**
 * Mirrors LightExtraColors field for field, with tinted backgrounds at 0.14 alpha, e.g. negativeBg
 * is darkNegative at 14% opacity. Nothing in the code ties the two blocks together, so a mapping
 * changed in one has to be changed in the other by hand.
 */
private val DarkExtraColors: LandezaExtraColors = run {
    val positive = darkPositive
    val positiveBg = positive.copy(alpha = 0.14f)
    val negative = darkNegative
    val negativeBg = negative.copy(alpha = 0.14f)
    val warning = darkWarning
    val warningBg = warning.copy(alpha = 0.14f)
    val gradientFrom = darkHeroFrom
    // The middle navy stop comes from darkHeroBase, which also feeds heroMid; the light palette
    // uses lightHeroMid in both places.
    val gradientVia = darkHeroBase
    val navyMeshTintAlpha = 0.55f
    val gradientTo = darkHeroTo
    val scanInradial = listOf(Color.Transparent, Color.Transparent)
    val innerStroke = Color.White.copy(alpha = 0.10f)
    val outerStroke = Color.White.copy(alpha = 0.10f)
    val bodyText = Color.White.copy(alpha = 0.85f)
    val mutedText = Color.White.copy(alpha = 0.78f)
    val accentText = Color(0xFF5FF0B0)
    val accentGlow = Color(0xFFFFB4B4)
    val accentNeon = darkAccentText
    val statusDot = darkAccent
    // Background and border both take darkPrimaryBorder, so scanGuideTeal and scanGuideTealGlow
    // are the same color in dark mode.
    val buttonBg = darkPrimaryBorder
    val buttonPressed = primaryPressed
    val buttonBorder = darkPrimaryBorder
    val textMuted = darkBorderInput
    val errorBorder = darkNegativeBorder
    val dataTabGradientFrom = navyPanel
    val dataTabGradientTo = scanSurface
    // Apart from the tint alphas, this mapping differs from light in loginHeroTileBg (elevated
    // surface) and loginHeroFootBg (secondary background). It also differs in
    // cameraCornerBorderActive and cameraCaptureRing, which use darkPrimaryBorder instead of the
    // primary color.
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
        sheetSurface = darkSurface,
        sheetGrip = darkSheetGrip,
        loginSurface = loginSurfaceDark,
        loginBorder = darkPrimaryBorder,
        loginTextMuted = loginTextMutedDark,
        loginLabel = loginLabelDark,
        loginIconIdle = darkPrimary,
        loginPositive = loginPositiveDark,
        loginPositiveBg = loginPositiveBgDark,
        loginLink = darkAccentText,
        loginHeroProse = darkTextDim,
        loginBadgeLabel = darkAccentText,
        loginHeroBadgeBorder = darkDividerSubtle,
        loginHeroTrackBg = darkSurfaceSunken,
        loginHeroTileBg = darkSurfaceElevated,
        loginHeroTileBorder = darkSurface,
        loginHeroTileValue = darkText,
        loginHeroFootBg = darkBgSecondary,
        loginHeroFootFg = Color(0xFF4A4660),
        cameraFrameGradient = listOf(Color.Transparent, Color.Transparent),
        cameraCornerBorderForeground = listOf(darkPrimary, darkPrimary),
        cameraCornerBorderActive = listOf(darkPrimaryBorder, darkPrimaryBorder),
        cameraIdleButtonContainer = Color.Transparent,
        cameraIdleButtonContent = Color.Transparent,
        cameraGalleryButtonContainer = listOf(Color.Transparent, Color.Transparent),
        cameraCaptureRing = darkPrimaryBorder,
        textDim = darkTextDim,
        link = darkAccentText,
        surfaceSunken = darkSurfaceSunken,
        accentText = darkAccentText,
        negativeBorder = darkNegativeBorder,
        primaryBorder = darkPrimaryBorder,
        borderInput = darkBorderInput,
        dividerSubtle = darkDividerSubtle,
        heroFrom = darkHeroFrom,
        heroMid = darkHeroBase,
        heroMidStop = 0.55f,
        heroTo = darkHeroTo,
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
 * Maps the light palette onto Material 3 roles. Every role not passed here, such as tertiary,
 * keeps lightColorScheme's baseline default rather than a Landeza color.
 */
private val LightScheme: ColorScheme = run {
    val primary = lightPrimary
    // onPrimary is the same value in both schemes, so it sits over lightPrimary here and over
    // darkPrimary in the dark scheme.
    val onPrimaryColor = onPrimary
    val secondary = lightPrimarySecondary
    val background = lightBg
    val onBackground = lightText
    val surface = lightSurface
    val onSurface = lightText
    val surfaceVariant = lightBgSecondary
    val onSurfaceVariant = lightTextSecondary
    // Material's error role and the extra palette's negative field come from the same color, so
    // components using either one agree.
    val error = lightNegative
    val outline = lightBorder
    // outlineVariant is the same color as the extra palette's borderInput.
    val outlineVariant = lightBorderInput
    lightColorScheme(
        primary = primary,
        onPrimary = onPrimaryColor,
        primaryContainer = lightAccentSoft,
        onPrimaryContainer = lightAccentText,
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
 * Dark counterpart of LightScheme with the same roles set; roles left out take darkColorScheme's
 * defaults.
 */
private val DarkScheme: ColorScheme = run {
    val primary = darkPrimary
    val onPrimaryColor = onPrimary
    val secondary = darkPrimarySecondary
    val background = darkBg
    val onBackground = darkText
    val surface = darkSurface
    val onSurface = darkText
    val surfaceVariant = darkBgSecondary
    val onSurfaceVariant = darkTextSecondary
    val error = darkNegative
    val outline = darkBorder
    val outlineVariant = darkBorderInput
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimaryColor,
        primaryContainer = darkAccentSoft,
        onPrimaryContainer = darkAccentText,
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
 * darkTheme defaults to the system setting, which is read during composition, so a system switch
 * recomposes with the other pair; passing a value overrides it. All four color objects are
 * prebuilt, so switching only swaps references instead of building new colors.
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
    // Both locals are provided outside MaterialTheme, which does not provide them itself, so they
    // reach every descendant. Because extra is always one of two fixed instances, the static local
    // invalidates its subtree only when the flag actually flips.
    CompositionLocalProvider(LocalLandezaExtraColors provides extra, LocalReducedMotion provides rememberReducedMotion()) {
        // MaterialTheme provides its own LocalTextStyle to its content, so the Landeza default is
        // provided inside that content. Provided outside, it would be overridden.
        MaterialTheme(
            colorScheme = scheme,
            typography = LandezaTypography,
            content = {
                CompositionLocalProvider(
                    LocalTextStyle provides LandezaDefaultTextStyle
                ) {
                    // Caller content sees the extra colors, the reduced-motion value,
                    // MaterialTheme's scheme and typography, and LandezaDefaultTextStyle as
                    // LocalTextStyle.
                    content()
                }
            }
        )
    }
}
