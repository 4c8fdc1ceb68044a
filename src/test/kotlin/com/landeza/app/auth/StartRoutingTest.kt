/*
 * Start-routing tests: one restores saved tokens with no user in memory and expects home, the
 * other signs in without onboarding and walks the first-run setup to home. The setup test checks
 * the resulting wallet, the principal currency, the local onboarding flag and, by polling the API,
 * the server-side flag.
 */
package com.landeza.app.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A restart: the tokens saved by an earlier run are in the session store, no user is in memory. */
class RestartTest : AppTest() {
    override fun prepare() {
        signUp(name = "Rita Reinicio")
        val store = AppContainer.sessionStore
        // !! fails if sign-up left no tokens.
        val tokens = store.accessToken!! to store.refreshToken!!
        // Ending the session clears both the user and the tokens, so they are saved again below to
        // act as tokens from an earlier run.
        runBlocking { AppContainer.authRepository.onSessionEnded() }
        store.saveTokens(tokens.first, tokens.second)
    }

    @Test fun savedSessionSurvivesARestart() {
        // Reaching home with the right name shows the user was loaded from the saved tokens alone.
        waitForText("SALDO TOTAL")
        assertEquals("Rita Reinicio", AppContainer.authRepository.currentUser.value?.name)
    }
}

/** Signed in but not onboarded: the splash sends the user to the first-run setup. */
class FirstRunTest : AppTest() {
    override fun prepare() { signUp(onboarded = false) }

    @Test fun currencyThenFirstWalletLeadHome() {
        tap("EUR · ", substring = true)
        tap("Continuar")
        type("Ej.: Efectivo", "Bolsillo")
        // The amount field is matched by the 0 it shows.
        rule.onNode(hasText("0") and hasSetTextAction()).performTextInput("150")
        tap("Empezar")
        waitForText("SALDO TOTAL")
        val w = AppContainer.walletRepository.wallets.value.single()
        assertEquals(listOf("Bolsillo", "EUR", 150.0), listOf(w.name, w.currency, w.currentBalance))
        assertEquals("EUR", AppContainer.currencyRepository.principal)
        assertTrue(AppContainer.onboardingStore.onboardingCompleted.value)
        // The server flag may be written after home appears, so the API is polled until it reports
        // onboarding as completed.
        rule.waitUntil(5_000) { runBlocking { ApiClient.api.me() }.preferences?.onboardingCompleted == true }
    }
}
