package com.landeza.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Shared motion: one family of cubic-béziers + a small set of durations.
 */
object LandezaMotion {
    // Durations (ms)
    const val FAST = 150
    const val BASE = 250
    const val EXIT = 160
    const val VALUE = 450

    // Easings
    val Standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)             // (0.2, 0, 0, 1)
    /**
     * A first control point at the origin gives a steep start, then a long deceleration.
     */
    val StandardDecelerate = CubicBezierEasing(0.0f, 0.0f, 0.0f, 1.0f)   // (0, 0, 0, 1)
    val EmphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)// (0.05, 0.7, 0.1, 1)
    /**
     * Progress stays low until late; y reaches only 0.15 at the second control point.
     */
    val EmphasizedAccelerate = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)// (0.3, 0, 0.8, 0.15)
}
