package com.landeza.app.ui.screens.fixed

import androidx.compose.runtime.MutableState
import com.landeza.app.data.repository.FixedExpenseRepository

/** Recarga las gestionadas y marca si la recarga falló. */
suspend fun refreshFixed(
    repository: FixedExpenseRepository,
    failed: MutableState<Boolean>,
) {
    // The flag always reflects the latest attempt: success clears it, any failure sets it.
    runCatching { repository.refresh() }
        .onSuccess { failed.value = false }
        .onFailure { failed.value = true }
}
