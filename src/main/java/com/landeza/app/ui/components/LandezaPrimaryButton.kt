/*
 * Renders a full-width, 56dp-tall tappable box painted with the CTA brush that shows either a
 * single-line white label or a small white spinner. One remembered interaction source feeds both
 * the press-scale modifier and the clickable, so the pressed state read from it also drives the
 * alpha dimming. The ripple is turned off (indication = null), so the only press feedback is the
 * scale and alpha change. Loading counts as disabled: it blocks clicks, removes the press scale
 * and fades the button.
 */
package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.ctaBrush
import com.landeza.app.ui.theme.pressScale

/**
 * Large primary CTA — 56dp tall, 12dp corner radius, brand CTA brush background.
 * Disabled (or loading) opacity 0.38, slightly dimmed while pressed.
 */
@Composable
fun LandezaPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Remembered so the same source survives recomposition; press scale, alpha and clickable must
    // all read this one instance to stay in step.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // For example, enabled = true with loading = true gives false, so a tap during loading cannot
    // fire onClick again.
    val isEnabled = enabled && !loading
    val brush = ctaBrush()

    // Clip comes before background so the brush is cut to the 12dp rounded corners; the press
    // scale is only added while enabled.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .then(if (isEnabled) Modifier.pressScale(interactionSource, 0.98f) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            .alpha(
                when {
                    // Checked before the pressed case, so a disabled button always stays at 0.38
                    // and never shows the 0.9 press dim.
                    !isEnabled -> 0.38f
                    isPressed -> 0.9f
                    else -> 1f
                }
            )
            .background(brush)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isEnabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the label's place, and the box height stays fixed at 56dp, so the
        // button does not change size when loading toggles.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = text,
                style = LandezaType.label.copy(fontSize = 16.sp),
                color = Color.White,
                maxLines = 1,
            )
        }
    }
}
