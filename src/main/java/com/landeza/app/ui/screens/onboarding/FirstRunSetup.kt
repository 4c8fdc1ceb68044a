package com.landeza.app.ui.screens.onboarding

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.WalletKind
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.tr

/**
 * First-run wizard: principal currency → first wallet (with the opening amount) →
 * onboarding completes.
 */
private suspend fun firstRunSetup(principal: MutableState<String>, name: MutableState<String>,
    kind: MutableState<WalletKind>, amount: MutableState<String>,
    onDone: () -> Unit, busy: MutableState<Boolean>) {
    // Any throw skips onDone, clears busy and shows FIRST_ERR; steps that already ran stay
    // applied, so a retry repeats them.
    runCatching {
        AppContainer.currencyRepository.setPrincipal(principal.value)
        // The wallet is opened in the principal currency just set; a throw from AmountPad.eval
        // also lands in onFailure.
        AppContainer.walletRepository.create(name.value.trim(), kind.value.type, AmountPad.eval(amount.value), principal.value)
        completeOnboarding()
        // Mirror principal + onboarded onto the cached User for immediate UI use.
        AppContainer.authRepository.updateUser { it.copy(principalCurrencyCode = principal.value, onboardingComplete = true) }
        AppContainer.refreshUserData()
    }.onSuccess { onDone() }
        .onFailure { busy.value = false; Snack.show(tr(StringKey.FIRST_ERR)) }
}
