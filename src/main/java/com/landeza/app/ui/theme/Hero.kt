package com.landeza.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * "Hero" gradient surface helper: a three-stop linear gradient with a thin
 * white highlight line along the top edge and a 1dp hero border.
 */
@Composable
fun Modifier.heroSurface(shape: Shape): Modifier {
    val colors = LandezaColors.current
    // Clip comes first so the gradient and the highlight stay inside the shape. With no start or
    // end given, the gradient runs from top-left to bottom-right; heroMidStop should lie between 0
    // and 1 to keep the stops in order.
    return this
        .clip(shape)
        .background(
            Brush.linearGradient(
                0.00f to colors.heroFrom,
                colors.heroMidStop to colors.heroMid,
                1.00f to colors.heroTo,
            )
        )
        .drawBehind {
            // 1dp white highlight at the top edge.
            drawRect(
                color = Color.White.copy(alpha = 0.14f),
                size = androidx.compose.ui.geometry.Size(size.width, 1.dp.toPx()),
            )
        }
        .border(1.dp, colors.heroBorder, shape)
}

/**
 * Amount input card surface: plain surface background with a thicker
 * primary border when active and a 1dp input border otherwise.
 */
@Composable
fun Modifier.amountSurface(
    shape: Shape,
    active: Boolean = false,
): Modifier {
    val colors = LandezaColors.current
    // The border draws inside the bounds and adds no padding, so switching between 2dp and 1dp
    // does not move the layout.
    return this
        .clip(shape)
        .background(MaterialTheme.colorScheme.surface)
        .border(
            width = if (active) 2.dp else 1.dp,
            color = if (active) colors.primaryBorder else colors.borderInput,
            shape = shape,
        )
}
