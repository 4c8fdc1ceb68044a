/*
 * Pays one managed item when invoked as a no-argument callback: it marks the item busy, calls the
 * repository's pay in the given scope, shows a success or error snack, then clears the busy
 * marker.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.runtime.MutableState
import com.landeza.app.data.remote.FixedItemDto
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Registra el pago de la gestionada. */
internal class PayFixedAction(
    private val item: FixedItemDto,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val repository: FixedExpenseRepository,
) : () -> Unit {
    override fun invoke() {
        busyId.value = item.id
        scope.launch {
            runCatching { repository.pay(item.id) }
                .onSuccess { Snack.show(tr(StringKey.FIX_PAID_TOAST, item.name)) }
                .onFailure { Snack.show(tr(StringKey.COMMON_SAVE_ERROR)) }
            // Reached after success or failure, because runCatching catches the exception, so the
            // busy marker is cleared either way.
            busyId.value = null
        }
    }
}
