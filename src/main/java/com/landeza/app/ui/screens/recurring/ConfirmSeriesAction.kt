package com.landeza.app.ui.screens.recurring

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.RecurringSeries
import kotlinx.coroutines.CoroutineScope

internal class ConfirmSeriesAction(
    private val item: RecurringSeries,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Shares settleOccurrence with skip, so both settle an occurrence the same
        // way.
        settleOccurrence(scope) {
            AppContainer.recurringSeriesRepository.confirmOccurrence(item.id)
        }
    }
}
