package com.landeza.app.ui.screens.goals

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Goal
import com.landeza.app.data.remote.GoalExceedsRemaining
import com.landeza.app.data.remote.toUserMessage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.screens.budgets.PlanesPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Aporta [amount] a la meta desde la billetera seleccionada. Si hay un sobregiro ([conflictAmount]) sin confirmar,
 * solo lo deja en [overLimit] para pedir confirmacion antes de pagar.
 */
private fun goalPaySheetPay(conflictAmount: Double?, scope: CoroutineScope, selectedWalletName: MutableState<String?>, overLimit: MutableState<Double?>, busy: MutableState<Boolean>, goal: Goal, amount: Double, t: (StringKey) -> String, ctx: Context, onClose: () -> Unit, screenScope: CoroutineScope, resultError: MutableState<Double?>, contributeError: MutableState<String?>, snackbarHostState: SnackbarHostState, forceOverLimit: Boolean) {
    // Without a selected wallet nothing happens; busy and overLimit keep their current values.
    val walletName = selectedWalletName.value
        ?: return
    val conflict = conflictAmount
    // A pending overdraft only opens the confirmation; the repeat call with forceOverLimit true
    // goes on to pay.
    if (conflict != null && !forceOverLimit) {
        overLimit.value = conflict
        return
    }
    // Clear the confirmation before paying so it does not reappear while busy.
    overLimit.value = null
    busy.value = true
    scope.launch {
        try {
            AppContainer.goalRepository.contribute(goal.id, amount, walletName)
        } catch (e: GoalExceedsRemaining) {
            // El monto supera lo que falta: se muestra el saldo restante de la meta.
            resultError.value = e.remaining
            busy.value = false
            return@launch
        } catch (e: Exception) {
            contributeError.value = e.toUserMessage(t(StringKey.COMMON_SAVE_ERROR))
            busy.value = false
            return@launch
        }
        // Se recuerda la billetera usada para el proximo pago.
        PlanesPrefs.setPayWallet(ctx, walletName)
        // On success busy is left true and the sheet closes instead.
        onClose()
        // The snackbar runs on screenScope, not scope.
        screenScope.launch { snackbarHostState.showResult(t) }
    }
}

private fun goalPaySheetIsNew(isNew: MutableState<Boolean>): Boolean {
    val v = isNew
    return v.value
}

private fun setGoalPaySheetIsNew(isNew: MutableState<Boolean>, s: Boolean) {
    isNew.value = s
}
