/*
 * Compose UI tests, run under Robolectric, that drive the wallets screen and check both what it
 * renders and the wallet list held by AppContainer.walletRepository. WalletsTest reaches the
 * screen from the empty-state prompt and creates each wallet through the sheet, whose text fields
 * are found by index, name first and amount second. ForeignWalletTest instead seeds one wallet and
 * the USD currency in prepare, then checks how a USD wallet is converted into the COP total.
 */
package com.landeza.app.wallets

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen: every row and sheet field is laid out without scrolling (performScrollTo hangs under Robolectric). */
@Config(qualifiers = "w400dp-h1800dp")
class WalletsTest : AppTest() {
    override fun prepare() { signUp() }

    private fun openWallets() {
        waitForText("Agrega tu primera cuenta").performClick()
        waitForText("Aún no tienes cuentas", substring = true)
    }

    /**
     * Reads the repository rather than the screen, and sorts so the assertions don't depend on
     * creation order.
     */
    private fun names() = AppContainer.walletRepository.wallets.value.map { it.name }.sorted()

    /**
     * Assumes the wallet list itself shows no editable text field, so any such node means a sheet
     * is still up.
     */
    private fun sheetOpen() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    private fun save() = rule.onNodeWithText("Guardar").performClick()

    private fun create(name: String, amount: String) {
        rule.onNodeWithContentDescription("Nueva cuenta").performClick()
        waitForText("Saldo inicial")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(name)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(amount)
        save()
        // A sheet that stays open here means the save was refused, and waitUntil then fails after
        // 10 seconds.
        rule.waitUntil(10_000) { !sheetOpen() }
    }

    private fun total(amount: Double) = waitForText(formatMoney(amount, "COP"))

    @Test fun createRenameDeleteMovesTheTotal() {
        openWallets()
        create("Nequi", "100000")
        create("Ahorros casa", "250000")
        create("Efectivo", "50000")
        // 100000 + 250000 + 50000 = 400000.
        total(400_000.0)
        // Each kind is guessed from the name; the share is of the total.
        waitForText("25% del total · Cuenta bancaria · COP")
        // 250000 / 400000 is 62.5% and 50000 / 400000 is 12.5%, shown as 62 and 12; 100000 is
        // exactly 25%.
        waitForText("62% del total · Ahorros · COP")
        waitForText("12% del total · Efectivo · COP")

        rule.onNodeWithText("Efectivo").performClick()
        waitForText("Saldo actual", substring = true)
        // The name field is cleared first, otherwise the new text would be added to "Efectivo".
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Billetera")
        // The kind picked while editing is saved with the new name.
        rule.onNodeWithText("Tipo").performClick()
        rule.onNodeWithText("Ahorros").performClick()
        save()
        rule.waitUntil(10_000) { !sheetOpen() }
        waitForText("Billetera")
        // The balance is unchanged, so only the kind in this line moves, still 12% of 400000.
        waitForText("12% del total · Ahorros · COP")
        assertEquals(listOf("Ahorros casa", "Billetera", "Nequi"), names())

        rule.onNodeWithText("Nequi").performClick()
        rule.onNodeWithText("Eliminar cuenta").performClick()
        waitForText("¿Eliminar «Nequi»?")
        // "Eliminar cuenta" also labels the button that opened the dialog, so the match is
        // narrowed to a clickable node under the dialog's question.
        val confirm = rule.onNode(hasText("Eliminar cuenta") and hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText("¿Eliminar «Nequi»?"))))
        confirm.assertIsNotEnabled()
        // Confirming stays disabled until this acknowledgement, which counts Nequi's movements
        // (none here), is clicked.
        rule.onNodeWithText("Entiendo que se borrarán sus movimientos (0)").performClick()
        confirm.assertIsEnabled().performClick()
        // 400000 - 100000 = 300000 once Nequi is gone.
        total(300_000.0)
        assertEquals(listOf("Ahorros casa", "Billetera"), names())
    }

    @Test fun aTakenNameIsRefusedAndTheLastWalletStays() {
        openWallets()
        create("Nequi", "1000")
        rule.onNodeWithContentDescription("Nueva cuenta").performClick()
        // Differs from "Nequi" only in case, so the refusal shows that names are compared without
        // regard to case.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("nequi")
        save()
        rule.waitForIdle()
        // After waitForIdle the refused save has settled: the sheet is still open and nothing was
        // added.
        assert(sheetOpen())
        assertEquals(listOf("Nequi"), names())

        rule.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { !sheetOpen() }
        rule.onNodeWithText("Nequi").performClick()
        rule.onNodeWithText("Eliminar cuenta").performClick()
        // Deleting the only wallet is blocked with this message, and the repository still holds
        // it.
        waitForText("Necesitas al menos una cuenta.")
        assertEquals(listOf("Nequi"), names())
    }
}

/** A wallet in another currency, with a picked kind, counts in the total converted to the principal one. */
@Config(qualifiers = "w400dp-h1800dp")
class ForeignWalletTest : AppTest() {
    override fun prepare() {
        signUp()
        wallet("Efectivo", 100_000.0)
        // runBlocking waits until USD is added, so the currency menu offers it once the test runs.
        runBlocking { AppContainer.currencyRepository.add("USD") }
    }

    @Test fun aWalletInAnotherCurrencyCountsConverted() {
        waitForText("1 cuenta").performClick()
        waitForText("TOTAL EN COP")
        rule.onNodeWithContentDescription("Nueva cuenta").performClick()
        waitForText("Saldo inicial")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Viaje")
        rule.onNodeWithText("Tipo").performClick()
        rule.onNodeWithText("Ahorros").performClick()
        rule.onNodeWithText("Moneda").performClick()
        rule.onNodeWithText("USD · ", substring = true).performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("100")
        rule.onNodeWithText("Guardar").performClick()
        // USD 100 at the stand-in's 4000 COP each.
        waitForText("80% del total · Ahorros · USD")
        waitForText(formatMoney(100.0, "USD"))
        waitForText("≈ ${formatMoney(400_000.0, "COP")}")
        // 100000 COP in Efectivo plus 400000 from Viaje gives 500000, of which Viaje's share is
        // 400000 / 500000 = 80%.
        waitForText(formatMoney(500_000.0, "COP"))
        waitForText("Las cuentas en otras monedas se convierten con la tasa del día.")
    }
}
