package com.landeza.app.ui.theme

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Returns true while the global animator duration scale is 0, which is what the
 * accessibility "remove animations" setting sets. Changes made while the
 * composable is shown are picked up live through a content observer.
 */
@Composable
fun rememberReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    val state = remember(resolver) { mutableStateOf(readReducedMotion(resolver)) }
    DisposableEffect(resolver) {
        // Main-looper handler, so onChange writes the state on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                state.value = readReducedMotion(resolver)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Read again after registering, so a change made between the first read and registration
        // is not missed.
        state.value = readReducedMotion(resolver)
        // Unregister on leave or resolver change, so the observer does not outlive the composable.
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return state.value
}

/**
 * A missing setting falls back to 1f and counts as animations on; only an exact 0f counts as
 * reduced, so a scale like 0.5 does not.
 */
private fun readReducedMotion(resolver: ContentResolver): Boolean =
    Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/**
 * Press feedback: scales a composable to [pressedScale] while its
 * [interactionSource] is pressed, easing back to 1.0f on release. Pass the same
 * [androidx.compose.foundation.interaction.InteractionSource] the clickable modifier
 * consumes so it tracks touches.
 */
fun Modifier.pressScale(
    interactionSource: InteractionSource,
    pressedScale: Float = 0.97f,
): Modifier = composed {
    // Reading the value here recomposes this modifier on each press change.
    val pressed = interactionSource.collectIsPressedAsState().value
    // A 150ms tween on [LandezaMotion.StandardDecelerate] both ways, so press and
    // release ease out without spring overshoot.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = tween(
            durationMillis = LandezaMotion.FAST,
            easing = LandezaMotion.StandardDecelerate,
        ),
        label = "pressScale",
    )
    // Scaling in the graphics layer leaves the measured size unchanged, so neighbours do not shift
    // while pressed.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Wrap a lazy-grid/column item with Compose's built-in placement animation:
 * [animateItem] lets an item glide to its new slot when a list reorders or an
 * item enters/leaves, so it reads as motion, not a snap.
 *
 * Fade-in and placement run on deceleration curves so the glide settles into
 * place; fade-out is shorter and accelerates away.
 */
fun LazyItemScope.landezaItem(): Modifier = Modifier.animateItem(
    fadeInSpec = tween(
        durationMillis = LandezaMotion.BASE,
        easing = LandezaMotion.StandardDecelerate,
    ),
    placementSpec = tween(
        durationMillis = LandezaMotion.BASE,
        easing = LandezaMotion.EmphasizedDecelerate,
    ),
    fadeOutSpec = tween(
        durationMillis = LandezaMotion.EXIT,
        easing = LandezaMotion.EmphasizedAccelerate,
    ),
)

/** The reduced-motion setting, watched once by LandezaTheme for all the rows and bars below it. */
val LocalReducedMotion = compositionLocalOf { false }

/**
 * Staggered entrance: fades in and rises 12dp, starting 40ms later per [index] (capped at 8).
 * Nothing moves under reduced motion or when [played] says the intro already ran.
 */
@Composable
fun Modifier.landezaRise(index: Int, played: Boolean = false): Modifier {
    if (played || LocalReducedMotion.current) return this
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(
            1f,
            tween(LandezaMotion.BASE, index.coerceIn(0, 8) * 40, LandezaMotion.EmphasizedDecelerate),
        )
    }
    return graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * 12.dp.toPx()
    }
}

/**
 * 0→1 reveal played once when first composed (bars and rings scale by it); 1 at once under
 * reduced motion.
 */
@Composable
fun rememberIntroProgress(delayMs: Int = 0, durationMs: Int = LandezaMotion.VALUE): Float {
    val reduced = LocalReducedMotion.current
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(reduced) {
        if (reduced) progress.snapTo(1f)
        else progress.animateTo(1f, tween(durationMs, delayMs, LandezaMotion.EmphasizedDecelerate))
    }
    return progress.value
}
