/*
 * Click handler that skips the series' due occurrence through the repository, run by
 * settleOccurrence on the given scope just as confirm is.
 */
package com.landeza.app.ui.screens.recurring

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.RecurringSeries
import kotlinx.coroutines.CoroutineScope

internal class SkipSeriesAction(
    private val item: RecurringSeries,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        settleOccurrence(scope) {
            AppContainer.recurringSeriesRepository.skipOccurrence(item.id)
        }
    }
}
