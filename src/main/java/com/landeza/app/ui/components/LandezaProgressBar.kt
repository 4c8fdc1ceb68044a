/*
 * Draws a rounded track in the theme outline color with a start-aligned fill whose width follows
 * percentage. The percentage is clamped to a fraction, animated toward with a LandezaMotion tween,
 * and then multiplied by the shared intro reveal progress. Because of that multiplication, the
 * fill grows in during the intro reveal even when percentage has not changed, and it moves
 * smoothly whenever percentage changes afterward.
 */
package com.landeza.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.theme.LandezaMotion
import com.landeza.app.ui.theme.rememberIntroProgress

/**
 * Flat capsule progress bar.
 * Track background = the M3 `outline` color. Fill = [color], eased in with a 450ms
 * emphasized-decelerate tween and scaled by the shared intro reveal progress.
 */
@Composable
fun LandezaProgressBar(
    percentage: Int,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    cornerRadius: Dp = 3.dp,
) {
    val revealFraction = rememberIntroProgress()

    // Dividing by 100f keeps the fraction from being truncated by integer division. For example,
    // 45 gives 0.45, 150 is clamped to 1.0, and -10 is clamped to 0.
    val targetFraction = (percentage / 100f).coerceIn(0f, 1f)
    val animated by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = tween(
            durationMillis = LandezaMotion.VALUE,
            easing = LandezaMotion.EmphasizedDecelerate,
        ),
        label = "progress",
    )
    // For example, an animated value of 0.8 with a reveal of 0.5 fills 0.4 of the track width.
    val fraction = animated * revealFraction
    val trackColor = MaterialTheme.colorScheme.outline

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(trackColor),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The fill gets the same corner clip so its leading end is rounded too, and the outer clip
        // trims it to the track.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .clip(RoundedCornerShape(cornerRadius))
                .background(color),
        )
    }
}
