/*
 * Renders a recurring series' action buttons inside a flow row: pause or resume, edit, and, while
 * an occurrence is due, confirm and skip. Each click handler is a small function object built
 * inside remember, so it is reused across recompositions until its scope, item or callback
 * changes.
 */
package com.landeza.app.ui.screens.recurring

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.theme.LandezaExtraColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.RecurringSeriesActions(
    item: RecurringSeries,
    t: (StringKey) -> String,
    colors: LandezaExtraColors,
    scope: CoroutineScope,
    onEdit: (String) -> Unit,
    due: Boolean,
) {
    // The label reads the current active flag, and the toggle action sends the inverse of that
    // same flag.
    CardAction(t(if (item.active) StringKey.RECURRING_PAUSE else StringKey.RECURRING_RESUME), colors.link, onClick = remember(scope, item) { ToggleSeriesAction(scope, item) })
    CardAction(t(StringKey.RECURRING_EDIT), colors.link, onClick = remember(onEdit, item) { EditSeriesAction(onEdit, item) })
    // Confirm and skip are only offered while an occurrence is due
    if (due) {
        CardAction(t(StringKey.RECURRING_CONFIRM), colors.link, highlighted = true, onClick = remember(scope, item) { ConfirmSeriesAction(item, scope) })
        CardAction(t(StringKey.RECURRING_SKIP), colors.link, onClick = remember(scope, item) { SkipSeriesAction(item, scope) })
    }
}
