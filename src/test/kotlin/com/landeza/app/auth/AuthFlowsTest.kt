/*
 * End-to-end login, registration, password reset and Google sign-in tests, starting signed out at
 * the login screen with one known account. Its type and tap helpers are the ones the tests in this
 * package use. Both require exactly one matching node, and tap also fails on a disabled control.
 * performTextInput adds to what a field holds, so corrections use performTextReplacement. The
 * reset test reads the issued code back from TestBackend.stub.
 */
package com.landeza.app.auth

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.lifecycleScope
import com.landeza.app.AppTest
import com.landeza.app.TestBackend
import com.landeza.app.data.AppContainer
import com.landeza.app.ui.screens.auth.loginWithGoogle
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Types into the field labelled [label]. */
fun AppTest.type(label: String, text: String) {
    waitForText(label)
    // onNode fails if no field or more than one field shows this label.
    rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
}

/** Clicks the enabled control showing [text] (its own click action, so one scrolled out of view is reached too). */
fun AppTest.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // Stricter than the tap in com.landeza.app: a single match is required and it must be enabled.
    rule.onNode(hasText(text, substring) and hasClickAction()).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
}

/** Signed out, with one account already on the backend: the app starts at login. */
class AuthFlowsTest : AppTest() {
    private lateinit var known: String

    override fun prepare() {
        // Creates the account, then ends the session so the app starts at login with that account
        // already on the backend.
        known = signUp()
        runBlocking { AppContainer.authRepository.onSessionEnded() }
    }

    @Test fun loginRefusesEmptyEmailAndWrongPasswordThenSignsIn() {
        waitForText("Hola de nuevo")
        // Only a password is typed, so the first attempt has an empty email.
        type("Contraseña", PASSWORD)
        tap("Ingresar")
        waitForText("Correo o contraseña incorrectos.")
        type("Correo", known)
        type("Contraseña", "x")
        tap("Ingresar")
        waitForText("La contraseña no es correcta.")
        // Replaces the wrong password; typing again would add to it.
        rule.onNode(hasText("Contraseña") and hasSetTextAction()).performTextReplacement(PASSWORD)
        tap("Ingresar")
        waitForText("SALDO TOTAL")
    }

    @Test fun registerRefusesTakenEmailThenGoesToFirstRun() {
        tap("Crear cuenta")
        waitForText("Empieza a ordenar tu plata hoy")
        type("Nombre", "Beto Nuevo")
        type("Correo electrónico", known)
        type("Contraseña", "otraclave9")
        // Substring match, because the consent text continues past this prefix.
        tap("Acepto los", substring = true)
        tap("Crear cuenta")
        waitForText("Ya existe una cuenta con ese correo.")
        // The email field is found by the taken address it now shows and given a fresh unique one.
        rule.onNode(hasText(known) and hasSetTextAction()).performTextReplacement("beto-${System.nanoTime()}@test.local")
        tap("Crear cuenta")
        waitForText("¿En qué moneda manejas tu dinero?")
        // Registration both moves to first-run setup and puts the new user in memory.
        assertEquals("Beto Nuevo", AppContainer.authRepository.currentUser.value?.name)
    }

    @Test fun forgotThenResetWithTheIssuedCode() {
        tap("¿Olvidaste tu contraseña?")
        type("Correo", known)
        tap("Enviar código")
        waitForText("Revisa tu correo")
        // !! fails the test if the backend issued no code for this email.
        val code = TestBackend.stub.lastResetCode(known)!!
        tap("Ya tengo un código")
        // Picks a six-digit code that cannot equal the issued one, so the first submit must be
        // refused.
        type("Código", if (code == "000000") "111111" else "000000")
        type("Nueva contraseña", "nueva1234")
        type("Confirma la contraseña", "nueva1234")
        tap("Cambiar contraseña")
        waitForText("El código no es válido o ya venció.")
        rule.onNode(hasText("Código") and hasSetTextAction()).performTextReplacement(code)
        tap("Cambiar contraseña")
        tap("Volver a ingresar")
        type("Correo", known)
        type("Contraseña", "nueva1234")
        tap("Ingresar")
        waitForText("SALDO TOTAL")
    }

    @Test fun googleSignInFailsWithItsMessage() {
        waitForText("Hola de nuevo")
        // The Google button is absent from the login screen, so the flow is started by calling
        // loginWithGoogle directly.
        assertTrue(rule.onAllNodes(hasText("Continuar con Google")).fetchSemanticsNodes().isEmpty())
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        rule.activity.lifecycleScope.launch { loginWithGoogle(rule.activity, {}, loading, error) }
        rule.waitUntil(10_000) { error.value != null }
        assertEquals("No pudimos ingresar con Google.", error.value)
        // After the failure the loading flag must be reset as well as the message set.
        assertEquals(false, loading.value)
    }
}
