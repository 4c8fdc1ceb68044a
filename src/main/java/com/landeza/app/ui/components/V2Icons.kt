package com.landeza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

/** Stroke icons as SVG path data in a 24-unit viewBox, the same form as the taxonomy glyphs. */
object V2Icons {
    private const val RING = "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z"
    val alertCircle = listOf(RING, "M12 8v4", "M12 16h.01")
    val back = listOf("M19 12H5", "M12 19l-7-7 7-7")
    val cal = listOf("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M16 2v4", "M8 2v4", "M3 10h18")
    val check = listOf("M20 6 9 17l-5-5")
    val chevronRight = listOf("M9 18l6-6-6-6")
    val clock = listOf(RING, "M12 6v6l4 2")
    val close = listOf("M18 6 6 18", "M6 6l12 12")
    val fingerprint = listOf(
        "M5 11a7 7 0 0 1 14 0v2", "M8 11a4 4 0 0 1 8 0v2c0 2.5-.5 4.5-1.5 6.5",
        "M12 11v2c0 3-.7 5.5-2 7.5", "M8 15c0 2-.5 3.6-1.5 5", "M19 16.5c-.2 1.3-.5 2.5-1 3.5",
    )
    val person = listOf("M12 3a4 4 0 1 0 0 8a4 4 0 1 0 0-8z", "M4 21v-1a6 6 0 0 1 6-6h4a6 6 0 0 1 6 6v1")
    val plus = listOf("M12 5v14", "M5 12h14")
    val repeat = listOf("M17 2l4 4-4 4", "M3 11v-1a4 4 0 0 1 4-4h14", "M7 22l-4-4 4-4", "M21 13v1a4 4 0 0 1-4 4H3")
    val sparkle = listOf(
        "M12 3l1.9 5.8a2 2 0 0 0 1.3 1.3L21 12l-5.8 1.9a2 2 0 0 0-1.3 1.3L12 21l-1.9-5.8a2 2 0 0 0-1.3-1.3L3 12l5.8-1.9a2 2 0 0 0 1.3-1.3z",
    )
    val target = listOf(RING, "M12 6a6 6 0 1 0 0 12a6 6 0 1 0 0-12z", "M12 10a2 2 0 1 0 0 4a2 2 0 1 0 0-4z")
    val wallet = listOf("M3 7a2 2 0 0 1 2-2h13v4", "M3 7v11a2 2 0 0 0 2 2h15V9H5a2 2 0 0 1-2-2z", "M16 14.5h.01")
    val warn = listOf("M10.3 3.9 1.8 18a2 2 0 0 0 1.7 3h17a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0z", "M12 9v4", "M12 17h.01")
}

/** Material vector icons used by the sheets. */
object SheetIcons {
    val calendar: ImageVector = Icons.Outlined.CalendarMonth
    val pencil: ImageVector = Icons.Outlined.Edit
}

private val glyphCache = ConcurrentHashMap<Pair<List<String>, Float>, ImageVector>()

/** Builds (once per glyph) a stroked 24×24 vector from path strings; the colour comes from the Icon tint. */
fun glyphIcon(glyph: List<String>, strokeWidth: Float = 2f): ImageVector = glyphCache.getOrPut(glyph to strokeWidth) {
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        glyph.forEach { d ->
            addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

@Composable
fun V2Icon(glyph: List<String>, tint: Color, size: Dp, strokeWidth: Float = 2f, modifier: Modifier = Modifier) {
    val icon = remember(glyph, strokeWidth) { glyphIcon(glyph, strokeWidth) }
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

/** Category colour made legible on the current background: lifted towards white in dark theme. */
@Composable
@ReadOnlyComposable
fun categoryTone(color: Color): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) lerp(color, Color.White, 0.3f) else color
