/*
 * Provides seed helpers that write a user's data through the app's repositories, an opens helper
 * for navigate-and-return checks, and the home screen tests. prepare signs up, creates two wallets
 * and seeds a month of movements, a food budget and a rent series starting today. Each test then
 * reads figures derived from that data, follows home's links, or changes shared state such as
 * preferences, the inbox or the stub backend.
 */
package com.landeza.app.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.landeza.app.AppTest
import com.landeza.app.back
import com.landeza.app.TestBackend
import com.landeza.app.tap
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.NotificationTone
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.repository.BudgetRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test

/** Adds the user's data through the app's repositories (categories loaded first, everything reloaded after). */
internal fun seed(block: suspend Seed.() -> Unit) = runBlocking { AppContainer.refreshUserData(); Seed.block(); AppContainer.refreshUserData() }

internal object Seed {
    /**
     * ISO date string (yyyy-MM-dd) offset from today: day(0) is today and day(-3) three days back.
     */
    fun day(offset: Long): String = LocalDate.now().plusDays(offset).toString()

    /**
     * Adds a movement dated today unless date is given; category is a category key such as
     * "exp.food".
     */
    suspend fun tx(w: Wallet, amount: Double, type: TransactionType, category: String, text: String, date: String = day(0)) {
        AppContainer.transactionRepository.add(NewTransactionInput(w.id, amount, type, date, text, category))
    }

    /**
     * Creates a monthly budget with the given limit for one category key.
     */
    suspend fun budget(category: String, limit: Double) = AppContainer.budgetRepository.save(null,
        BudgetRepository.Draft(BudgetKind.CATEGORY, null, "food", category, emptyList(), limit, BudgetPeriod.MONTHLY, null, null, emptyList()))

    /**
     * Creates a monthly expense series starting on start, always under the rent category key.
     */
    suspend fun series(w: Wallet, name: String, amount: Double, start: String) = AppContainer.recurringSeriesRepository.create(
        NewTransactionInput(w.id, amount, TransactionType.EXPENSE, start, name, "exp.home.rent"), RecurrenceInterval.MONTHLY, null, null)
}

/** Taps [text], waits for [shows], goes back and waits for home again. */
internal fun AppTest.opens(text: String, shows: String, home: String = "Próximos 7 días") {
    tap(text)
    // shows may be visible text or a content description, so both are matched, for up to ten
    // seconds.
    rule.waitUntil(10_000) { rule.onAllNodes(hasText(shows) or hasContentDescription(shows)).fetchSemanticsNodes().isNotEmpty() }
    back()
    // Waiting for the starting screen keeps the next tap from landing on the screen just left.
    waitForText(home)
}

class HomeTest : AppTest() {
    private lateinit var email: String

    override fun prepare() {
        // This name gives the "AP" initials the profile test expects.
        email = signUp(name = "Ana Prueba")
        val cash = wallet("Efectivo", 100_000.0)
        val bank = wallet("Banco", 250_000.0, WalletType.BANK_DEBIT)
        seed {
            tx(bank, 500_000.0, TransactionType.INCOME, "inc.salary", "Salario")
            tx(cash, 90_000.0, TransactionType.EXPENSE, "exp.food", "Mercado")
            // Dated last month, this 50,000 expense is the base for the month-over-month
            // comparison.
            tx(bank, 50_000.0, TransactionType.EXPENSE, "exp.transport", "Gasolina", LocalDate.now().minusMonths(1).toString())
            budget("exp.food", 100_000.0)
            // A series starting today shows as due today but does not lower the balances, which
            // stay at 710,000.
            series(bank, "Arriendo", 800_000.0, day(0))
        }
    }

    @Test fun homeShowsWalletsMonthBudgetsScheduledAndAlerts() {
        // Total 710,000 = cash 100,000 − 90,000 (10,000) plus bank 250,000 + 500,000 − 50,000
        // (700,000).
        waitForText("$710.000")
        // Expenses of 90,000 against last month's 50,000 give "40,000 more", income 500,000
        // against none gives "500,000 more", and 90,000 of the 100,000 food limit gives 90%.
        listOf(
            "Efectivo", "$10.000", "Banco", "$700.000", "2 cuentas",
            "$500.000 más vs. mes anterior", "$90.000", "$40.000 más vs. mes anterior",
            "Alimentación", "Cerca del límite · 90%", "Arriendo", "Vence hoy",
            "Pago programado para hoy", "Presupuesto al límite", "Salario", "Gasolina",
        ).forEach { waitForText(it) }
    }

    @Test fun hiddenBalanceIsRevealedWithATap() {
        waitForText("$710.000")
        // The preference is changed through the repository while home is shown, so the screen must
        // react to it in place.
        runBlocking { AppContainer.authRepository.updatePreferences { it.copy(blurBalance = true) }.getOrThrow() }
        waitForText("Toca para ver tu saldo").performClick()
        waitForText("$710.000")
    }

    /**
     * Each pair is a home element and a text that marks the screen it opens; the budget and the
     * rent series both lead to the screen offering "Nuevo presupuesto".
     */
    @Test fun eachElementOpensItsScreen() {
        opens("2 cuentas", "TOTAL EN COP")
        opens("Banco", "TOTAL EN COP")
        opens("Cerca del límite · 90%", "Nuevo presupuesto")
        opens("Arriendo", "Nuevo presupuesto")
        opens("Ver programados", "Nuevo programado")
        opens("Mercado", "Detalle del movimiento")
        opens("Ver todos", "Filtros")
    }

    @Test fun profileShowsTheUserAndLogsOut() {
        waitForText("Próximos 7 días")
        rule.onNodeWithContentDescription("Perfil").performClick()
        val home = "Ana Prueba"
        // The join date is matched by day of month only, as the account was created today; "1
        // programados activos" counts the rent series.
        listOf(email, "AP", "Miembro desde ${LocalDate.now().dayOfMonth} de", "2 cuentas", "1 programados activos").forEach {
            waitForText(it, substring = true)
        }
        // From here the profile is the screen to return to, so its user name is what is waited
        // for.
        opens("Preferencias, seguridad y cuenta", "Ocultar saldos al abrir", home)
        opens("2 cuentas", "TOTAL EN COP", home)
        opens("1 programados activos", "Nuevo programado", home)
        tap("Cerrar sesión")
        waitForText("Hola de nuevo")
        // Logging out must also clear the stored access token, not only show the sign-in screen.
        assertNull(AppContainer.sessionStore.accessToken)
    }

    @Test fun addSheetLeadsToNewMovementAndScanner() {
        waitForText("Próximos 7 días")
        rule.onNodeWithContentDescription("Agregar").performClick()
        waitForText("Registrar movimiento").performClick()
        waitForText("Nuevo movimiento")
        back()
        waitForText("Próximos 7 días")
        rule.onNodeWithContentDescription("Agregar").performClick()
        waitForText("Lee el código de barras y registra la compra").performClick()
        // Opening the scanner without camera permission shows the permission prompt.
        waitForText("Permitir cámara")
    }

    @Test fun inboxCountsUnreadAndMarksAllRead() {
        waitForText("Próximos 7 días")
        rule.onNodeWithContentDescription("Notificaciones").performClick()
        waitForText("No tienes notificaciones")
        // Notifications are added straight to the repository while the inbox is open, and the list
        // must update to two unread.
        AppContainer.notificationRepository.add("Compra registrada", "Registramos Leche por $4.500.", NotificationTone.INFO)
        AppContainer.notificationRepository.add("Compra registrada", "Registramos Pan por $3.000.", NotificationTone.INFO)
        waitForText("2 sin leer")
        waitForText("Registramos Pan por $3.000.")
        waitForText("Marcar todo como leído").performClick()
        waitForText("Estás al día")
    }

    @Test fun offlineSyncShowsTheErrorAndRetryRecovers() {
        waitForText("Próximos 7 días")
        val port = java.net.URI(TestBackend.stub.baseUrl).port
        // Stopping the stub makes the next data load fail; the port is kept so the stub can come
        // back at the same address.
        TestBackend.stub.stop()
        try {
            // Going to Movimientos and back to Inicio is what makes home load again and show the
            // failure banner.
            tap("Movimientos"); waitForText("Filtros")
            tap("Inicio"); waitForText("No pudimos actualizar tus datos.")
        } finally { TestBackend.stub.start(port) }
        // With the stub back, Reintentar must clear the error banner.
        tap("Reintentar")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("No pudimos actualizar tus datos.")).fetchSemanticsNodes().isEmpty() }
    }
}
