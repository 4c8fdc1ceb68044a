/*
 * Holds at most one short message in a shared state flow and draws it as a bottom-aligned
 * snackbar. Callers post text through show or showError, and SnackHost collects the flow, waits
 * three seconds for each message, then clears it. A newer message replaces the shown one at once
 * and starts its own timer.
 */
package com.landeza.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landeza.app.data.remote.toUserMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide short message bus, shown by [SnackHost]. */
object Snack {
    /** One shown message; [id] tells two equal texts apart. */
    data class Message(val text: String, val id: Long)

    private val state = MutableStateFlow<Message?>(null)
    private var counter = 0L
    val current: StateFlow<Message?> = state.asStateFlow()

    fun show(text: String) {
        // The pre-increment gives each message a fresh id, so posting the same text twice still
        // makes an unequal Message and restarts the host's three-second timer.
        state.value = Message(text, ++counter)
    }

    fun showError(error: Throwable) = show(error.toUserMessage(tr(StringKey.COMMON_SAVE_ERROR)))

    fun dismiss(message: Message) {
        // This clears the state only if this exact message is still current, so a message posted
        // during the old timer's delay stays on screen.
        state.compareAndSet(message, null)
    }
}

@Composable
fun SnackHost(bottomOffset: Dp) {
    val message by Snack.current.collectAsState()
    val shown = message ?: return
    LaunchedEffect(shown) {
        delay(3000)
        Snack.dismiss(shown)
    }
    Box(Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = bottomOffset), contentAlignment = Alignment.BottomCenter) {
        Snackbar { Text(shown.text) }
    }
}
