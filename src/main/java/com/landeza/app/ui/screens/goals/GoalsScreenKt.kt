package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.ui.theme.LandezaColors

// A selectable destination row: a radio-style circle beside a label and a detail line,
// with the row's border and background following the selected state.
@Composable
private fun DestinationRow(label: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    val c = LandezaColors.current
    val primaryBorder = LandezaColors.current.primaryBorder
    // These theme colors are read here because the Canvas draw lambda is not composable.
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    val surface = MaterialTheme.colorScheme.surface
    // Clip comes before background so the tint is rounded. Padding comes last so the whole padded
    // row is clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (selected) primaryBorder else outlineVariant, RoundedCornerShape(14.dp))
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(16.dp)) {
            val stroke = 2.dp.toPx()
            val r = size.minDimension / 2f
            // Unselected uses r - stroke/2 because a stroke straddles its path, so the ring's
            // outer edge still lands at r.
            if (selected) {
                // Selected draws three concentric circles: a filled outer disc, a surface disc
                // inset by the stroke, then a dot inset another 2.5dp. At 16dp that is radii 8, 6
                // and 3.5dp.
                drawCircle(color = primaryBorder, radius = r); drawCircle(color = surface, radius = r - stroke); drawCircle(color = primaryBorder, radius = r - stroke - 2.5.dp.toPx())
            } else drawCircle(color = outlineVariant, radius = r - stroke / 2f, style = Stroke(width = stroke))
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = c.textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
