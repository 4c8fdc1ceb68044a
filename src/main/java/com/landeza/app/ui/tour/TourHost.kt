/*
 * Shows a route's guide once as an overlay: a dark scrim with a cut-out over the current step's
 * target and a text bubble with step navigation. The route picks a Tour through Tours.forRoute,
 * and each step's target id is resolved to on-screen bounds through the TourRegistry that
 * tourTarget modifiers fill. Nothing shows while the user has no preferences, the route has no
 * tour, guides are off, or the tour id is already in guidesSeen. Skipping or finishing hides the
 * overlay at once and saves the tour id through updateGuides.
 */
package com.landeza.app.ui.tour

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the guide of [route] once per user: a scrim with a hole over the step's target (bounds
 * from [registry]) and a bubble with the step's texts. Guides already seen, or all guides when
 * the user turned them off, are skipped; finishing one saves it through updateGuides.
 */
@Composable
fun TourHost(route: String?, registry: TourRegistry) {
    // Read as state, so a new user or new preferences recompose the host; a later currentUser
    // whose guidesSeen holds this tour ends the guide at the check below.
    val user by AppContainer.authRepository.currentUser.collectAsStateWithLifecycle()
    val prefs = user?.preferences ?: return
    val tour = Tours.forRoute(route) ?: return
    if (prefs.guidesOff || tour.id in prefs.guidesSeen) return
    // Keyed by tour.id, so moving to a route with another guide restarts at step 0 and waits
    // through the delay again.
    var index by remember(tour.id) { mutableIntStateOf(0) }
    var visible by remember(tour.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Lets the screen enter and its targets register before the guide appears.
    LaunchedEffect(tour.id) { delay(600); visible = true }
    // Until the delay ends nothing is drawn, and the screen underneath stays touchable.
    if (!visible) return
    fun finish() {
        // Hides the overlay before the save completes, so a slow or failing update does not leave
        // the guide on screen.
        visible = false
        // Sends the seen ids read at this composition plus this tour's id, so Skip and Done both
        // keep the guide from coming back.
        scope.launch { AppContainer.authRepository.updateGuides(prefs.guidesSeen + tour.id, false) }
    }

    val t = rememberStrings()
    // Keeps the step lookup inside the steps list.
    val step = tour.steps[index.coerceIn(0, tour.steps.lastIndex)]
    // Null when the step has no target or nothing has registered that id yet; the bubble is then
    // centered with no cut-out.
    val target = step.target?.let { registry[it] }
    val density = LocalDensity.current
    val ring = LandezaColors.current.link
    // The empty tap detector swallows taps on the scrim, so the screen underneath cannot be used
    // while a step is shown.
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { } }) {
        // The cut-out is the target's root bounds grown by 6 dp on every side, converted to
        // pixels.
        val hole = target?.let { with(density) { it.bounds.inflate(6.dp.toPx()) } }
        // The corner grows by the same 6 dp so the ring stays parallel to the target's own
        // corners; for example an 8 dp target corner at density 2 gives (8 + 6) × 2 = 28 px.
        val radius = CornerRadius(with(density) { ((target?.cornerRadius ?: 0.dp) + 6.dp).toPx() })
        Canvas(Modifier.fillMaxSize()) {
            // The full-screen rectangle and the round rect overlap; with EvenOdd fill the overlap
            // is left unpainted, which is the hole.
            val scrim = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(size.toRect())
                hole?.let { addRoundRect(RoundRect(it, radius)) }
            }
            drawPath(scrim, Color.Black.copy(alpha = 0.6f))
            // A thin ring in the link color outlines the hole so the target stands out.
            hole?.let { drawRoundRect(ring, it.topLeft, it.size, radius, style = Stroke(2.dp.toPx())) }
        }
        // The bubble goes below a target in the upper half of the screen, above one in the lower half.
        val bubbleModifier = if (hole == null) Modifier.align(Alignment.Center)
        else if (hole.center.y < constraints.maxHeight / 2f)
            // For example, with a 1280 px high box and a hole centered at y = 400, 400 < 640, so
            // the bubble sits below with a top padding of the hole's bottom in dp plus 12 dp; a
            // hole whose top is at 1000 gets a bottom padding of 280 px in dp plus 12 dp instead.
            Modifier.align(Alignment.TopCenter).padding(top = with(density) { hole.bottom.toDp() } + 12.dp)
        else Modifier.align(Alignment.BottomCenter)
            .padding(bottom = with(density) { (constraints.maxHeight - hole.top).toDp() } + 12.dp)
        Column(
            bubbleModifier.padding(horizontal = 16.dp).fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Counter is one-based: index 0 of a seven-step guide shows 1 and 7.
            Text(
                t(StringKey.TOUR_STEP_OF, index + 1, tour.steps.size),
                style = MaterialTheme.typography.labelSmall,
                color = LandezaColors.current.textDim,
            )
            Text(t(step.title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(t(step.body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { finish() }) { Text(t(StringKey.TOUR_SKIP)) }
                Spacer(Modifier.weight(1f))
                // Previous only appears from the second step on.
                if (index > 0) TextButton(onClick = { index-- }) { Text(t(StringKey.TOUR_PREV)) }
                val last = index == tour.steps.lastIndex
                // On the last step the same button finishes instead of advancing, so index never
                // goes past lastIndex.
                Button(onClick = { if (last) finish() else index++ }) {
                    Text(t(if (last) StringKey.TOUR_DONE else StringKey.TOUR_NEXT))
                }
            }
        }
    }
}
