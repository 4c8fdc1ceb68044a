package com.landeza.app.ui.screens.goals

import androidx.compose.material3.SnackbarHostState
import com.landeza.app.ui.StringKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Après le versement : rafraîchit solde + transactions et confirme la contribution. */
private suspend fun goalPaySheetPay(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    t: (StringKey) -> String,
) {
    // Both refreshes run in parallel on scope, so the snackbar doesn't wait for them.
    scope.launch { refreshWallet() }
    scope.launch { refreshTransactions() }
    snackbarHostState.showSnackbar(t(StringKey.GOAL_CONTRIBUTION_SAVED))
}
