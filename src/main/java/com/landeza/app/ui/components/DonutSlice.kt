package com.landeza.app.ui.components

import androidx.compose.ui.graphics.Color

/** A slice of a donut chart. */
data class DonutSlice(val value: Double, val color: Color)
