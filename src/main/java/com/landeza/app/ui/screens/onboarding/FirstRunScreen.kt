/*
 * Runs a two-step first-launch wizard whose inputs live in remembered MutableState holders: step 1
 * picks the principal currency, and step 2 collects the first wallet's name, kind and opening
 * amount. The create button sets busy and launches firstRunSetup in the screen's scope, which
 * receives the holders themselves. firstRunSetup sets the principal currency, creates the wallet,
 * marks onboarding done locally and on the cached user, reloads user data, and only then calls
 * onOnboardingCompleted. Moving between steps keeps every entered value, because all state is
 * remembered at the screen level.
 */
package com.landeza.app.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Currencies
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.WalletKind
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.FieldNote
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.screens.auth.AuthLayout
import com.landeza.app.ui.screens.auth.TextLink
import com.landeza.app.ui.screens.wallets.WalletMark
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch

/**
 * First-run wizard: principal currency (the device's region first) → first wallet with its
 * opening amount → onboarding completes.
 */
@Composable
fun FirstRunScreen(onOnboardingCompleted: () -> Unit, onLoginWithAccount: () -> Unit) {
    // The detected currency is computed once, preselected, listed first, and skipped in the full
    // list so it does not appear twice.
    val detected = remember { Currencies.detected() }
    // These are plain MutableState holders rather than delegates, so firstRunSetup can read the
    // latest values and reset busy after the coroutine resumes.
    val principal = remember { mutableStateOf(detected) }
    val name = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf(WalletKind.CASH) }
    val amount = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var step by remember { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()
    val c = LandezaColors.current

    AuthLayout(
        title = tr(if (step == 1) StringKey.FIRST_CURRENCY_TITLE else StringKey.FIRST_WALLET_TITLE),
        subtitle = tr(if (step == 1) StringKey.FIRST_CURRENCY_BODY else StringKey.FIRST_WALLET_BODY),
    ) {
        // Shows the current step out of a fixed total of 2.
        Text(tr(StringKey.FIRST_STEP, step, 2), style = LandezaType.overline, color = c.textDim)
        if (step == 1) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldNote(tr(StringKey.FIRST_DETECTED))
                CurrencyRow(detected, principal)
                FieldNote(tr(StringKey.FIRST_OTHER_CURRENCIES))
                for (code in Currencies.codes) if (code != detected) CurrencyRow(code, principal)
            }
            // Continue applies no validation, since a currency is always selected from the start.
            LandezaPrimaryButton(text = tr(StringKey.STEP_CONTINUE), onClick = { step = 2 })
            TextLink(tr(StringKey.AUTH_HAVE_ACCOUNT), onLoginWithAccount)
        } else {
            NameField(
                label = tr(StringKey.PLAN_NAME),
                value = name.value,
                onValueChange = { name.value = it },
                placeholder = tr(StringKey.FIRST_NAME_PH),
                leading = { WalletMark(kind.value, 44.dp) },
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldNote(tr(StringKey.WALLET_TYPE))
                for (k in WalletKind.entries) {
                    StepChoiceRow(k.label, kind.value == k, onClick = { kind.value = k }, leading = { WalletMark(k, 32.dp) })
                }
            }
            AmountHeroField(
                label = tr(StringKey.WALLET_BALANCE),
                value = amount.value,
                onValueChange = { amount.value = it },
                currency = principal.value,
                placeholder = tr(StringKey.WALLET_INITIAL),
            )
            // The button is enabled only once the name is not blank. busy is set before the
            // launch, so the button shows loading at once; on success busy stays true while onDone
            // navigates away.
            LandezaPrimaryButton(
                text = tr(StringKey.FIRST_CREATE),
                loading = busy.value,
                enabled = name.value.isNotBlank(),
                onClick = {
                    busy.value = true
                    scope.launch { firstRunSetup(principal, name, kind, amount, onOnboardingCompleted, busy) }
                },
            )
            // Going back keeps the name, kind and amount for when the user returns to step 2.
            TextLink(tr(StringKey.COMMON_BACK)) { step = 1 }
        }
    }
}

/**
 * The row is marked selected when its code equals the current principal, and a tap makes it the
 * principal.
 */
@Composable
private fun CurrencyRow(code: String, principal: MutableState<String>) =
    StepChoiceRow("$code · ${Currencies.name(code)}", principal.value == code, onClick = { principal.value = code })

/** Records the finished onboarding: the local flag, and the backend preference through the cached user. */
suspend fun completeOnboarding() {
    // The local flag is written first; the cached user is then copied with onboardingCompleted
    // set.
    AppContainer.onboardingStore.setCompleted(true)
    AppContainer.authRepository.updateUser { it.copy(onboardingCompleted = true) }
}

private suspend fun firstRunSetup(principal: MutableState<String>, name: MutableState<String>,
    kind: MutableState<WalletKind>, amount: MutableState<String>,
    onDone: () -> Unit, busy: MutableState<Boolean>) {
    // Any throw skips onDone, clears busy and shows FIRST_ERR; steps that already ran stay
    // applied, so a retry repeats them.
    runCatching {
        // The principal is set before the wallet is created, so any failure stops the wizard
        // before a wallet exists.
        AppContainer.currencyRepository.setPrincipal(principal.value)
        // The wallet is opened in the principal currency just set; a throw from AmountPad.eval
        // also lands in onFailure.
        AppContainer.walletRepository.create(name.value.trim(), kind.value.type, AmountPad.eval(amount.value), principal.value)
        // This writes the onboarding flag, and the next line repeats the flag together with
        // principalCurrency in a single user update.
        completeOnboarding()
        // Mirror principal + onboarded onto the cached User for immediate UI use.
        AppContainer.authRepository.updateUser { it.copy(principalCurrency = principal.value, onboardingCompleted = true) }
        // User data is reloaded last; a failure here still reports FIRST_ERR even though the
        // wallet and onboarding flag were already saved.
        AppContainer.refreshUserData()
    }.onSuccess { onDone() }
        .onFailure { busy.value = false; Snack.show(tr(StringKey.FIRST_ERR)) }
}
