/*
 * Draws a rounded surface card that wraps caller content in a top-start Box, layering the surface
 * color, the theme's aurora effect and a border inside a 16dp clip. When onClick is given, one
 * interaction source feeds both a 0.98 press shrink and a ripple click; without it, the card has
 * neither.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.pressScale

@Composable
fun LandezaCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Shared source drives both the press-scale and the ripple so they stay in sync
    val interactionSource = remember { MutableInteractionSource() }

    // The caller's modifier comes first, so its size and padding sit outside the scale, clip and
    // border; clip precedes background so the fill takes the rounded corners.
    val base = modifier
        .then(if (onClick != null) Modifier.pressScale(interactionSource, 0.98f) else Modifier)
        .clip(shape)
        .background(MaterialTheme.colorScheme.surface)
        // Theme's aurora glow layer over the surface
        .cardAurora()
        // Static hairline border
        .border(1.dp, borderColor, shape)

    // Clickable is added after the clip, so the ripple stays inside the rounded shape.
    val clickable = if (onClick != null) {
        base.clickable(
            interactionSource = interactionSource,
            indication = ripple(),
            onClick = onClick,
        )
    } else base

    Box(
        modifier = clickable,
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
