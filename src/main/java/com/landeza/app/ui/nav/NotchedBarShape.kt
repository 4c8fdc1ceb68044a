package com.landeza.app.ui.nav

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The [Shape] of the bottom navigation bar: the notched top edge drawn by [barTopEdge],
 * closed down the right side, along the bottom and back up the left side.
 */
internal class NotchedBarShape(private val notchRadius: Dp) : Shape {
    /**
     * layoutDirection is not used, so the outline is identical in left-to-right and right-to-left
     * layouts.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val width = size.width
        // Converted with the given density, so the notch keeps its size across screen densities.
        val notchRadiusPx = with(density) { notchRadius.toPx() }
        // The notch depth is fixed at 14dp and does not follow notchRadius.
        val notchHeightPx = with(density) { 14.dp.toPx() }
        val path = barTopEdge(
            width = width,
            notchRadius = notchRadiusPx,
            notchHeight = notchHeightPx,
        )
        // From the end of the top edge down to the bottom right corner, across to the bottom left
        // corner, then close back up to the start of the top edge.
        path.lineTo(width, size.height)
        path.lineTo(0f, size.height)
        path.close()
        return Outline.Generic(path)
    }
}
