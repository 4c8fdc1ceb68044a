/*
 * Session tests that start signed in, onboarded and with one wallet, so the app opens at home.
 * They cover logout, token refresh after expiry, session end when refresh fails, idle auto-lock
 * and biometric enrolment on a device without a sensor. Expiry and revocation are triggered on
 * TestBackend.stub, and the wallet refresh is the request that meets them.
 */
package com.landeza.app.auth

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.landeza.app.AppTest
import com.landeza.app.TestBackend
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.AppLanguage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

/** Signed in and onboarded: the app starts at home. */
class SessionTest : AppTest() {
    /**
     * Runs before the activity starts, so home already has a wallet to show.
     */
    override fun prepare() { signUp(); wallet("Efectivo", 1000.0) }

    private fun openProfile() {
        waitForText("SALDO TOTAL")
        // The profile entry is found by content description, as it shows no text.
        rule.onNodeWithContentDescription("Perfil").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun logoutFromProfileGoesToLogin() {
        openProfile()
        tap("Cerrar sesión")
        waitForText("Hola de nuevo")
        assertNull(AppContainer.sessionStore.accessToken)
        assertNull(AppContainer.authRepository.currentUser.value)
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() {
        waitForText("SALDO TOTAL")
        // Token before expiry, compared after the refresh.
        val before = AppContainer.sessionStore.accessToken
        TestBackend.stub.expireAccessTokens()
        runBlocking { AppContainer.walletRepository.refresh() }
        assertNotEquals(before, AppContainer.sessionStore.accessToken)
        // The wallet list still loads, so the request went through after the new token was
        // obtained.
        assertEquals(listOf("Efectivo"), AppContainer.walletRepository.wallets.value.map { it.name })
        waitForText("SALDO TOTAL")
    }

    @Test fun failedRefreshEndsTheSession() {
        waitForText("SALDO TOTAL")
        TestBackend.stub.expireAccessTokens()
        TestBackend.stub.revokeRefreshTokens()
        // The refresh may throw once the session cannot be renewed; only the effects on screen and
        // in the store are checked.
        runBlocking { runCatching { AppContainer.walletRepository.refresh() } }
        waitForText("Tu sesión expiró. Vuelve a ingresar.")
        waitForText("Hola de nuevo")
        assertNull(AppContainer.sessionStore.refreshToken)
    }

    @Test fun idleAutoLockLogsOutWithTheMessageInTheUsersLanguage() {
        waitForText("SALDO TOTAL")
        // A one-minute lock and English, so the logout message must come in English.
        runBlocking { AppContainer.authRepository.updatePreferences { it.copy(autoLockMinutes = 1, language = AppLanguage.EN) } }
        // Robolectric's clock (read by the idle timer) and the effects' clock, moved on together.
        var seconds = 0
        // Stops as soon as the user is signed out, or after 120 simulated seconds.
        while (AppContainer.authRepository.currentUser.value != null && seconds++ < 120) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            rule.mainClock.advanceTimeBy(1_000L, ignoreFrameDuration = true)
        }
        waitForText("We signed you out after a period of inactivity.")
        waitForText("Welcome back")
    }

    @Test fun biometricEnrolmentWithoutSensorSaysUnavailable() {
        openProfile()
        tap("Ajustes")
        tap("Ingreso con huella")
        waitForText("Este teléfono no tiene huella configurada.")
        // Enrolment stays off when it cannot be completed.
        assertEquals(false, AppContainer.biometricStore.enrolled.value)
    }
}
