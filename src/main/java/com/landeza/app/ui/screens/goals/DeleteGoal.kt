package com.landeza.app.ui.screens.goals

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Goal
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey

// Borra el objetivo según su destino, refresca carteras (si había destino) y
// movimientos, y cierra el diálogo. Si algo falla, lo avisa en el snackbar.
internal suspend fun deleteGoal(
    destination: GoalDestination?,
    goalToDelete: Goal,
    snackbarHostState: SnackbarHostState,
    t: (StringKey) -> String,
    deletingGoal: MutableState<Goal?>,
) {
    try {
        when (destination) {
            is GoalDestination.Wallet ->
                AppContainer.goalRepository.delete(goalToDelete.id, destination.id)
            GoalDestination.Origin ->
                AppContainer.goalRepository.delete(goalToDelete.id, null, true)
            null ->
                AppContainer.goalRepository.delete(goalToDelete.id)
        }
        // Wallets are refreshed only when a destination was given; transactions are refreshed
        // either way.
        if (destination != null) AppContainer.walletRepository.refresh()
        AppContainer.transactionRepository.refresh()
        // Reached only if the delete and both refreshes succeed; on any failure the dialog stays
        // open.
        deletingGoal.value = null
    } catch (e: Exception) {
        // showSnackbar suspends until the message is dismissed.
        snackbarHostState.showSnackbar(e.toUserMessage(t(StringKey.GOALS_DELETE_ERROR)))
    }
}
