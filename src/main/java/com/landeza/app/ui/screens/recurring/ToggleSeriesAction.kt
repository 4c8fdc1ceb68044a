/*
 * Click handler that flips a series between active and paused in a coroutine, showing any failure
 * as a snackbar with a save-error fallback.
 */
package com.landeza.app.ui.screens.recurring

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleSeriesAction(
    private val scope: CoroutineScope,
    private val item: RecurringSeries,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                // The flag sent is the negation of the item captured when the handler was
                // remembered.
                AppContainer.recurringSeriesRepository.setActive(item.id, !item.active)
            }.exceptionOrNull()?.let { error ->
                Snack.show(error.toUserMessage(tr(StringKey.COMMON_SAVE_ERROR)))
            }
        }
    }
}
