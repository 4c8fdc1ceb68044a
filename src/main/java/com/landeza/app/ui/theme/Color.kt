/*
 * Declares top-level Compose Color constants that form paired light and dark palettes:
 * backgrounds, surfaces, borders, text tiers, status colors, hero gradient stops and login-screen
 * colors. Most are literal ARGB values, but a few alias BrandColors entries instead, so they
 * follow any change made there. These are plain top-level vals, so they hold no state and need no
 * initialization order. Callers choose between the light and dark member of each pair.
 */
package com.landeza.app.ui.theme

import androidx.compose.ui.graphics.Color

val lightBg                 = Color(0xFFF3F8F4)
val lightBgSecondary        = Color(0xFFF8FBF8)
val lightSurface            = Color(0xFFFFFFFF)
val lightSurfaceElevated    = Color(0xFFFFFFFF)
val lightBorder             = Color(0xFFDCE8DF)
val lightBorderStrong       = Color(0xFFB9CCBF)
/**
 * Aliases BrandColors.indigo, as do lightPrimaryBorder and lightHeroTo, so editing that brand
 * entry recolors all three at once.
 */
val lightPrimary            = BrandColors.indigo
val lightPrimarySecondary   = BrandColors.violet600
val lightAccentSoft         = Color(0xFFE0F4E9)
val lightText               = Color(0xFF17251D)
val lightTextSecondary      = Color(0xFF52665A)
/**
 * Uses the same literal as lightTextSecondary and lightTextDim, but each is a separate val, so
 * changing one leaves the others as they are.
 */
val lightTextTertiary       = Color(0xFF52665A)

val darkBg                  = Color(0xFF101A15)
val darkBgSecondary         = Color(0xFF131F18)
val darkSurface             = Color(0xFF192720)
val darkSurfaceElevated     = Color(0xFF22332A)
val darkBorder              = Color(0xFF34473B)
val darkBorderStrong        = Color(0xFF455D4D)
/**
 * The dark primary reuses BrandColors.violet600, the same entry that lightPrimarySecondary uses.
 */
val darkPrimary             = BrandColors.violet600
val darkPrimarySecondary    = BrandColors.violet500
val darkAccentSoft          = Color(0xFF203B2E)
val darkText                = Color(0xFFF0F7F2)
val darkTextSecondary       = Color(0xFFB0C2B6)
val darkTextTertiary        = Color(0xFF91A99A)

val lightPositive           = Color(0xFF187653)
val lightNegative           = Color(0xFFB8324A)
val lightWarning            = Color(0xFF865700)
val darkPositive            = Color(0xFF55D6A1)
val darkNegative            = Color(0xFFFF8294)
val darkWarning             = Color(0xFFF4C45E)

/**
 * A single value with no light or dark counterpart, unlike most colors here.
 */
val onPrimary               = Color(0xFFFFFFFF)

val lightTextDim                             = Color(0xFF52665A)
val darkTextDim                              = Color(0xFF91A99A)
val lightAccentText                          = Color(0xFF125C40)
val darkAccentText                           = Color(0xFFBDEBD6)
val lightDividerSubtle                       = Color(0xFFE7EFE9)
val darkDividerSubtle                        = Color(0xFF26382D)
val lightSurfaceSunken                       = Color(0xFFEAF2EC)
val darkSurfaceSunken                        = Color(0xFF1C2B22)
/**
 * Shares its literal with lightAccentText, lightAccent, lightHeroMid and darkHeroTo, but is
 * declared independently of them.
 */
val primaryPressed                           = Color(0xFF125C40)
val lightAccent                              = Color(0xFF125C40)
val darkAccent                               = Color(0xFF65D6A8)
val lightBorderInput                         = Color(0xFF718477)
val darkBorderInput                          = Color(0xFF6B8373)
val lightPrimaryBorder                       = BrandColors.indigo
val darkPrimaryBorder                        = Color(0xFF65D6A8)
val lightHeroFrom                            = Color(0xFF0D3F2D)
val lightHeroMid                             = Color(0xFF125C40)
val lightHeroTo                              = BrandColors.indigo
val darkHeroFrom                             = Color(0xFF10241C)
val darkHeroBase                             = Color(0xFF123F2C)
val darkHeroTo                               = Color(0xFF125C40)
val lightNegativeBorder                      = Color(0xFFF0D2D2)
val darkNegativeBorder                       = Color(0xFF48272C)
val lightSheetGrip                           = Color(0xFFC4C2D0)
val darkSheetGrip                            = Color(0xFF3F5A49)
val scanSurface                              = Color(0xFF000000)
/**
 * Uses the same literal as darkBg and loginSurfaceDark, declared as its own val.
 */
val navyPanel                                = Color(0xFF101A15)
val loginSurfaceDark                         = Color(0xFF101A15)
val loginSurfaceLight                        = Color(0xFFF3F8F4)
/**
 * Here and in loginLabelDark and loginPositiveBgDark, the leading alpha byte is below 0xFF, so
 * these colors are translucent and blend with whatever is drawn beneath them.
 */
val loginTextMutedDark                       = Color(0x80FFFFFF)
val loginLabelDark                           = Color(0x8CFFFFFF)
val loginPositiveLight                       = Color(0xFF12B981)
val loginPositiveDark                        = Color(0xFF7CF0BB)
val loginPositiveBgLight                     = Color(0xFFE0F4E9)
val loginPositiveBgDark                      = Color(0x1FFFFFFF)
