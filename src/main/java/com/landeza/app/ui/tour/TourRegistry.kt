package com.landeza.app.ui.tour

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Where a tour target sits on screen (root coordinates) and how round its highlight is. */
data class TourTargetBounds(val bounds: Rect, val cornerRadius: Dp)

/** Bounds of the elements tagged with [tourTarget], by target id; TourHost reads them. */
class TourRegistry {
    private val targets = mutableStateMapOf<String, TourTargetBounds>()

    fun register(id: String, bounds: Rect, cornerRadius: Dp = 0.dp) {
        val target = TourTargetBounds(bounds, cornerRadius)
        if (targets[id] != target) targets[id] = target
    }

    fun unregister(id: String) {
        targets.remove(id)
    }

    operator fun get(id: String): TourTargetBounds? = targets[id]
}

val LocalTourRegistry = staticCompositionLocalOf { TourRegistry() }

/** Registers this element's bounds under [id] so a guide step can point at it. */
fun Modifier.tourTarget(id: String, cornerRadius: Dp = 0.dp): Modifier = composed {
    val registry = LocalTourRegistry.current
    DisposableEffect(registry, id) { onDispose { registry.unregister(id) } }
    onGloballyPositioned { registry.register(id, it.boundsInRoot(), cornerRadius) }
}
