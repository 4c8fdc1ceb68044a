package com.landeza.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand call-to-action gradient: primary into secondary, left to right. */
@Composable
fun ctaBrush(): Brush = Brush.horizontalGradient(
    listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary),
)

/** Stops of the brand sweep used by the goal ring. */
@Composable
fun ringBrushColors(): List<Color> =
    listOf(MaterialTheme.colorScheme.primary, BrandColors.violet400, LandezaColors.current.positive)

/** Subtle brand glow over a card surface; goes after the surface background. */
@Composable
fun Modifier.cardAurora(): Modifier = background(
    Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.05f), Color.Transparent)),
)

/** Screen background: [color] with a faint brand tint fading down from the top. */
@Composable
fun Modifier.appCanvas(color: Color): Modifier = background(color).background(
    Brush.verticalGradient(
        0f to MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f),
        0.35f to Color.Transparent,
    ),
)
