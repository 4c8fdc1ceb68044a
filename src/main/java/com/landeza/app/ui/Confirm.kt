/*
 * Provides one app-wide confirmation dialog. Callers post a ConfirmRequest to the Confirm object,
 * and ConfirmHost renders whatever is pending. Only one request is held at a time, so asking again
 * replaces an unanswered request, and that request's action never runs. Accepting clears the state
 * before invoking the action, so the dialog closes first and the action runs at most once per
 * request.
 */
package com.landeza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A confirmation to ask; [ack] non-null adds a checkbox that must be ticked before confirming. */
data class ConfirmRequest(
    val title: String,
    val lines: List<String> = emptyList(),
    val ack: String? = null,
    val confirmLabel: String? = null,
    val onConfirm: () -> Unit,
)

/** Holds the pending confirmation shown by [ConfirmHost]. */
object Confirm {
    private val state = MutableStateFlow<ConfirmRequest?>(null)
    val pending: StateFlow<ConfirmRequest?> = state.asStateFlow()

    /**
     * This overwrites any pending request without running it.
     */
    fun ask(request: ConfirmRequest) {
        state.value = request
    }

    /** Closes the request without running it. */
    fun cancel() {
        state.value = null
    }

    /** Closes the request and runs its action. */
    fun accept() {
        // When nothing is pending, such as on a second tap, nothing happens.
        val request = state.value ?: return
        // The state is cleared before onConfirm runs, so if the action asks a new confirmation,
        // that new request is not wiped out afterwards.
        state.value = null
        request.onConfirm()
    }
}

@Composable
fun ConfirmHost() {
    val request by Confirm.pending.collectAsState()
    // When no request is pending, no dialog is composed.
    val r = request ?: return
    val s = rememberStrings()
    // The tick is keyed on the request, so each different request starts unticked.
    var acked by remember(r) { mutableStateOf(false) }
    // Dismissing from outside the buttons cancels. Confirm stays disabled until the box is ticked,
    // but only when ack is set.
    AlertDialog(
        onDismissRequest = Confirm::cancel,
        title = { Text(r.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The deletion heading appears only when there are lines; the cannot-undo note is
                // always shown.
                if (r.lines.isNotEmpty()) Text(s(StringKey.CONFIRM_WILL_DELETE), style = MaterialTheme.typography.labelLarge)
                r.lines.forEach { Text("•  $it", style = MaterialTheme.typography.bodyMedium) }
                Text(s(StringKey.CONFIRM_CANT_UNDO), style = MaterialTheme.typography.bodySmall)
                if (r.ack != null) {
                    // The whole row is the toggle and the Checkbox has no handler of its own, so a
                    // tap anywhere on the row flips it and accessibility treats the row as a
                    // single checkbox.
                    Row(
                        Modifier.toggleable(value = acked, role = Role.Checkbox, onValueChange = { acked = it }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = acked, onCheckedChange = null)
                        Text(r.ack, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = Confirm::accept,
                enabled = r.ack == null || acked,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text(r.confirmLabel ?: s(StringKey.CONFIRM_CONTINUE)) }
        },
        dismissButton = { TextButton(onClick = Confirm::cancel) { Text(s(StringKey.COMMON_CANCEL)) } },
    )
}
