/*
 * Drives the settings screens from home for a new user who also holds a USD wallet. The tap helper
 * waits for a text and then clicks the first clickable match, or the last one; type clears the
 * text field labelled with a text and fills it. signInAgain backs out to the profile, logs out and
 * signs in with the email signUp returned, so a changed preference or password can be checked in a
 * new session. Assertions read AppContainer repositories and ThemeController alongside the screen.
 */
package com.landeza.app.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.ThemeController
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings and the screens it opens, driven from home as the app starts. */
class SettingsTest : AppTest() {
    private lateinit var email: String

    override fun prepare() {
        email = signUp()
        // The USD wallet puts USD in use, which the currencies screen reports as one account.
        wallet("Dólares", 100.0, currency = "USD")
    }

    @Test fun englishAndDarkModeStayAfterSigningInAgain() {
        openSettings()
        // The second change is made without waiting for the first to save: both are kept.
        tap("Modo oscuro")
        tap("English")
        // The English label shows the language took effect on screen; the wait that follows makes
        // sure it was also saved to the user's preferences.
        waitForText("Dark mode")
        rule.waitUntil(5_000) { prefs()?.language == AppLanguage.EN }
        assertEquals(true, prefs()?.darkTheme)
        signInAgain(PASSWORD)
        waitForText("TOTAL BALANCE")
        // Dark mode is still applied after the new sign-in.
        assertEquals(true, ThemeController.darkOverride.value)
    }

    @Test fun changedPasswordSignsInAfterWrongCurrentAndMismatchAreRefused() {
        openSettings()
        tap("Cambiar contraseña")
        // The current password is wrong while the two new ones match, so the current password is
        // what gets refused.
        type("Contraseña actual", "otra1234"); type("Nueva contraseña", "nueva1234"); type("Confirma la contraseña", "nueva1234")
        tap("Cambiar contraseña")
        waitForText("La contraseña actual no es correcta.")
        // type clears each field first, so only the current and confirm fields change here and the
        // new password stays nueva1234.
        type("Contraseña actual", PASSWORD); type("Confirma la contraseña", "nueva12345")
        tap("Cambiar contraseña")
        waitForText("Las contraseñas no coinciden.")
        type("Confirma la contraseña", "nueva1234")
        tap("Cambiar contraseña")
        waitForText("Contraseña actualizada")
        signInAgain("nueva1234")
        waitForText("SALDO TOTAL")
    }

    @Test fun customCategoryIsAddedRenamedAndDeletedInTheNewMovementGrid() {
        openCategoriesFromNewMovement()
        tap("Nueva categoría"); tap("Categoría principal")
        name("salud"); tap("Crear categoría")
        // salud in lower case is refused as the same name as the seeded Salud.
        waitForText("Ya existe una categoría con ese nombre.")
        name("Mascotas"); tap("Crear categoría")
        // Tuya marks the category as one the user created.
        waitForText("Tuya", substring = true)
        back()
        tap("Mascotas")
        tap("Administrar categorías"); tap("Mascotas"); tap("Editar categoría")
        name("Mascotitas")
        tap("Guardar categoría")
        // Saving closes the edit sheet, so no text field is left on screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitForText("Mascotitas")
        tap("Editar categoría"); tap("Eliminar categoría")
        // Two clickable nodes then read Eliminar categoría, the one that opened the dialog and the
        // dialog's own button, so the last one is tapped.
        tap("Entiendo que no se puede deshacer"); tap("Eliminar categoría", last = true)
        // The deletion is checked in the repository: no custom category is left.
        rule.waitUntil(5_000) { AppContainer.categoryRepository.nodes.value.none { it.custom } }
        back()
        waitForText("Administrar categorías")
        assertTrue(rule.onAllNodes(hasText("Mascotitas")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun hiddenSeededCategoryLeavesTheNewMovementGrid() {
        openCategoriesFromNewMovement()
        // Turning off Mostrar al registrar hides the seeded Salud, and its row then reads Oculta.
        tap("Salud"); tap("Editar categoría"); tap("Mostrar al registrar"); tap("Guardar categoría")
        waitForText("Oculta", substring = true)
        back()
        waitForText("Administrar categorías")
        assertTrue(rule.onAllNodes(hasText("Salud")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun currencyIsAddedAndRemovedButNotWhileAWalletUsesIt() {
        openSettings()
        tap("Monedas")
        // Before EUR is added, no currency offers Quitar moneda.
        waitForText("· 1 cuenta", substring = true)
        assertTrue(rule.onAllNodesWithContentDescription("Quitar moneda").fetchSemanticsNodes().isEmpty())
        tap("Agregar moneda")
        // The search field narrows the list so that EUR · Euro can be tapped.
        rule.onNode(hasSetTextAction()).performTextInput("EUR")
        tap("EUR · Euro")
        waitForText("Euro agregada")
        // After the add, the first remove button is EUR's.
        removeButton().click()
        tap("Entiendo que no se puede deshacer"); tap("Quitar moneda")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("EUR · Euro")).fetchSemanticsNodes().isEmpty() }
        // Only COP and USD remain once EUR is removed.
        assertEquals(listOf("COP", "USD"), AppContainer.currencyRepository.currencies.value.map { it.code })
    }

    @Test fun resetEmptiesTheDataOnceThePasswordIsRight() {
        openSettings()
        tap("Reiniciar mis datos")
        // REINICIAR is typed in lower case and a wrong password is given; the error awaited next
        // concerns the password alone.
        type("Escribe REINICIAR para confirmar", "reiniciar"); type("Contraseña", "mala1234")
        tap("Entiendo que no se puede deshacer"); tap("Reiniciar datos")
        waitForText("La contraseña actual no es correcta.")
        type("Contraseña", PASSWORD); tap("Reiniciar datos")
        waitForText("Tus datos se reiniciaron")
        // After the reset the settings page is still shown.
        waitForText("Modo oscuro")
        // The reset leaves the user with no wallets.
        assertEquals(emptyList<Any>(), AppContainer.walletRepository.wallets.value)
    }

    @Test fun deletedAccountCanNoLongerSignIn() {
        openSettings()
        tap("Eliminar mi cuenta")
        type("Escribe ELIMINAR para confirmar", "eliminar"); type("Contraseña", PASSWORD)
        tap("Entiendo que no se puede deshacer"); tap("Eliminar cuenta")
        // The account is gone and the app is back on the sign-in screen.
        waitForText("Hola de nuevo")
        signIn(PASSWORD)
        waitForText("La contraseña no es correcta.")
    }

    /**
     * Runs the node's click action through semantics instead of injecting a touch.
     */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    private fun prefs() = AppContainer.authRepository.currentUser.value?.preferences

    private fun tap(text: String, last: Boolean = false) {
        waitForText(text)
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        // last picks the final clickable match, for when a dialog repeats the text of the button
        // that opened it.
        nodes[if (last) nodes.fetchSemanticsNodes().lastIndex else 0].click()
    }

    private fun type(label: String, value: String) {
        waitForText(label)
        // The field is matched by the text it shows and must be editable; clearing first replaces
        // any earlier value.
        rule.onNode(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(value) }
    }

    /** The first remove button among the other currencies (those no wallet uses). */
    private fun removeButton(): SemanticsNodeInteraction {
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Quitar moneda").fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithContentDescription("Quitar moneda")[0]
    }

    /**
     * The back label comes from tr, so it works after the language has been switched to English.
     */
    private fun back() = rule.onAllNodesWithContentDescription(tr(StringKey.COMMON_BACK))[0].click()

    /**
     * Fills the single text field on screen; onNode fails if there is not exactly one.
     */
    private fun name(value: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(value) }

    private fun openCategoriesFromNewMovement() {
        waitForText("SALDO TOTAL")
        // The first Agregar node opens the add menu.
        rule.onAllNodesWithContentDescription("Agregar")[0].click()
        tap("Registrar movimiento")
        tap("Administrar categorías")
        // The new-movement page leaves after its exit transition; its grid names the same categories.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Administrar categorías")).fetchSemanticsNodes().isEmpty() }
    }

    private fun openSettings() {
        waitForText("SALDO TOTAL")
        // Settings opens from the profile page.
        rule.onNodeWithContentDescription("Perfil").click()
        tap("Ajustes")
    }

    /** From a page over the profile: back to it, log out, and sign in again. */
    private fun signInAgain(password: String) {
        back()
        tap(tr(StringKey.PROFILE_LOGOUT))
        signIn(password)
    }

    private fun signIn(password: String) {
        // Labels come from tr, so signing in works in whichever language is set.
        type(tr(StringKey.AUTH_EMAIL), email); type(tr(StringKey.AUTH_PASSWORD), password)
        tap(tr(StringKey.AUTH_ENTER))
    }
}
