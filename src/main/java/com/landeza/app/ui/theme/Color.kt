package com.landeza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hex literals are ARGB: the first byte is alpha, so 0xFF means fully opaque.
 */
val LightBg                 = Color(0xFFF3F8F4)
val LightBgSecondary        = Color(0xFFF8FBF8)
val LightSurface            = Color(0xFFFFFFFF)
val LightSurfaceElevated    = Color(0xFFFFFFFF)
val LightBorder             = Color(0xFFDCE8DF)
val LightBorderStrong       = Color(0xFFB9CCBF)
/**
 * Primary roles point at BrandColors entries rather than literals, so they follow any change made
 * there.
 */
val LightPrimary            = BrandColors.indigo
val LightPrimarySecondary   = BrandColors.violet600
val LightAccentSoft         = Color(0xFFE0F4E9)
val LightText               = Color(0xFF17251D)
val LightTextSecondary      = Color(0xFF52665A)
val LightTextTertiary       = Color(0xFF52665A)

val DarkBg                  = Color(0xFF101A15)
val DarkBgSecondary         = Color(0xFF131F18)
val DarkSurface             = Color(0xFF192720)
val DarkSurfaceElevated     = Color(0xFF22332A)
val DarkBorder              = Color(0xFF34473B)
val DarkBorderStrong        = Color(0xFF455D4D)
val DarkPrimary             = BrandColors.violet600
val DarkPrimarySecondary    = BrandColors.violet500
val DarkAccentSoft          = Color(0xFF203B2E)
val DarkText                = Color(0xFFF0F7F2)
val DarkTextSecondary       = Color(0xFFB0C2B6)
val DarkTextTertiary        = Color(0xFF91A99A)

val LightPositive           = Color(0xFF187653)
val LightNegative           = Color(0xFFB8324A)
val LightWarning            = Color(0xFF865700)
val DarkPositive            = Color(0xFF55D6A1)
val DarkNegative            = Color(0xFFFF8294)
val DarkWarning             = Color(0xFFF4C45E)

val OnPrimary               = Color(0xFFFFFFFF)

/**
 * Several names below share a value with another constant; each is its own val, so editing one
 * leaves the others unchanged.
 */
val LightTextDim                             = Color(0xFF52665A)
val DarkTextDim                              = Color(0xFF91A99A)
val LightAccentText                          = Color(0xFF125C40)
val DarkAccentText                           = Color(0xFFBDEBD6)
val LightDividerSubtle                       = Color(0xFFE7EFE9)
val DarkDividerSubtle                        = Color(0xFF26382D)
val LightSurfaceSunken                       = Color(0xFFEAF2EC)
val DarkSurfaceSunken                        = Color(0xFF1C2B22)
val PrimaryPressed                           = Color(0xFF125C40)
val LightAccent                              = Color(0xFF125C40)
val DarkAccent                               = Color(0xFF65D6A8)
val LightBorderInput                         = Color(0xFF718477)
val DarkBorderInput                          = Color(0xFF6B8373)
val LightPrimaryBorder                       = BrandColors.indigo
val DarkPrimaryBorder                        = Color(0xFF65D6A8)
val LightHeroFrom                            = Color(0xFF0D3F2D)
val LightHeroMid                             = Color(0xFF125C40)
val LightHeroTo                              = BrandColors.indigo
val DarkHeroFrom                             = Color(0xFF10241C)
val DarkHeroBase                             = Color(0xFF123F2C)
val DarkHeroTo                               = Color(0xFF125C40)
val LightNegativeBorder                      = Color(0xFFF0D2D2)
val DarkNegativeBorder                       = Color(0xFF48272C)
val LightSheetGrip                           = Color(0xFFC4C2D0)
val DarkSheetGrip                            = Color(0xFF3F5A49)
val ScanSurface                              = Color(0xFF000000)
val NavyPanel                                = Color(0xFF101A15)
val LoginSurfaceDark                         = Color(0xFF101A15)
val LoginSurfaceLight                        = Color(0xFFF3F8F4)
/**
 * White at partial alpha: 0x80 is 128/255, about 50%, and 0x8C is 140/255, about 55%, so these
 * take on whatever lies beneath.
 */
val LoginTextMutedDark                       = Color(0x80FFFFFF)
val LoginLabelDark                           = Color(0x8CFFFFFF)
val LoginPositiveLight                       = Color(0xFF12B981)
val LoginPositiveDark                        = Color(0xFF7CF0BB)
val LoginPositiveBgLight                     = Color(0xFFE0F4E9)
/**
 * 0x1F is 31/255, about 12% white, a tint over the dark surface rather than a solid fill.
 */
val LoginPositiveBgDark                      = Color(0x1FFFFFFF)
