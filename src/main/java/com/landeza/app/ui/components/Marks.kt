package com.landeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.ui.screens.budgets.PlanIconGrid
import com.landeza.app.ui.theme.LandezaColors

/** Parses a taxonomy colour, "#RRGGBB" or "#AARRGGBB"; anything else gives grey. */
fun hexColor(hex: String): Color {
    val digits = hex.trim().removePrefix("#")
    val value = digits.toLongOrNull(16) ?: return Color.Gray
    return Color(if (digits.length <= 6) 0xFF000000 or value else value)
}

/** Click without ripple or press indication. */
fun Modifier.noRippleClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** Rounded tile tinted with [color] holding a V2 glyph. */
@Composable
fun GlyphMark(glyph: List<String>, color: Color, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        V2Icon(glyph, color, size * 0.5f)
    }
}

/** Category tile from the category repository; a null id shows a neutral placeholder. */
@Composable
fun CatMark(catId: String?, size: Dp, modifier: Modifier = Modifier) {
    val repo = AppContainer.categoryRepository
    if (catId == null) {
        GlyphMark(V2Icons.target, LandezaColors.current.textDim, size, modifier)
    } else {
        GlyphMark(repo.glyph(catId), categoryTone(Color(repo.color(catId))), size, modifier)
    }
}

/** Plan/goal icon tile from the taxonomy plan icons. */
@Composable
fun PlanMark(iconKey: String, size: Dp, modifier: Modifier = Modifier) {
    val icon = Taxonomy.planIcon(iconKey)
    GlyphMark(icon.glyph, hexColor(icon.color), size, modifier)
}

/** Grid of all plan icons; tapping one picks its key. */
@Composable
fun PlanIconPicker(selected: String, onPick: (String) -> Unit) = PlanIconGrid(selected, 6, onPick)
