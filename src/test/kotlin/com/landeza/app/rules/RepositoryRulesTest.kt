/*
 * Exercises the repositories through AppContainer under Robolectric, with no UI. signIn runs
 * before each test: it initialises the container, ends any session, registers a new user with an
 * email made unique by nanoTime, creates one cash wallet of 1 000 000 COP and reloads user data.
 * Tests then call repository methods and read back their state flows, or in one case the API
 * client.
 */
package com.landeza.app.rules

import androidx.test.core.app.ApplicationProvider
import com.landeza.app.data.AppContainer
import com.landeza.app.data.local.SessionEndReason
import com.landeza.app.data.local.SessionStore
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.repository.BudgetRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories' own rules, against the backend stand-in, for a fresh signed-in user. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private lateinit var walletId: String
    private val c get() = AppContainer

    @Before fun signIn() = runBlocking {
        AppContainer.init(ApplicationProvider.getApplicationContext())
        // Ends any session left in the shared container before a new user registers.
        c.authRepository.onSessionEnded()
        // nanoTime gives every run its own email, so registration never meets an existing account.
        c.authRepository.register("Rita Reglas", "rules-${System.nanoTime()}@test.local", "clave1234").getOrThrow()
        c.walletRepository.create("Caja", WalletType.CASH, 1_000_000.0, "COP")
        c.refreshUserData()
        // single() fails unless the reload yields exactly the one wallet just created.
        walletId = c.walletRepository.wallets.value.single().id
    }

    private fun expense(amount: Double, category: String?) = runBlocking {
        c.transactionRepository.add(NewTransactionInput(walletId, amount, TransactionType.EXPENSE, category = category))
    }

    @Test fun loanOutstandingDropsWithEachRepayment() = runBlocking {
        val tx = c.transactionRepository
        // A LENT loan is recorded as an expense with a counterparty.
        val loan = tx.add(NewTransactionInput(walletId, 100_000.0, TransactionType.EXPENSE, loanKind = LoanKind.LENT, counterpartyName = "Luis"))
        assertEquals(100_000.0, tx.outstandingFor(loan), 0.0)
        tx.settleLoan(loan.id, 30_000.0, null)
        tx.settleLoan(loan.id, 20_000.0, walletId)
        // 100 000 − 30 000 − 20 000 = 50 000, whether a repayment names a wallet or passes null.
        assertEquals(50_000.0, tx.outstandingFor(loan), 0.0)
        tx.settleLoan(loan.id, 50_000.0, null)
        assertEquals(0.0, tx.outstandingFor(loan), 0.0)
        // The last 50 000 brings the outstanding amount to zero and marks the loan settled.
        assertTrue(tx.transactions.value.single { it.id == loan.id }.settled)
    }

    @Test fun budgetPercentageOfWhatItsCategorySpent() = runBlocking {
        // A monthly category budget of 200 000 on exp.food.groceries.
        c.budgetRepository.save(null, BudgetRepository.Draft(BudgetKind.CATEGORY, null, "other", "exp.food.groceries",
            emptyList(), 200_000.0, BudgetPeriod.MONTHLY, null, null, emptyList()))
        expense(50_000.0, "exp.food.groceries")
        // Restaurants shares the exp.food parent but is not counted against the groceries budget.
        expense(70_000.0, "exp.food.restaurants")
        c.budgetRepository.refresh()
        val p = c.budgetRepository.budgetProgress.value.single()
        assertEquals("exp.food.groceries", p.budget.category)
        assertEquals(50_000.0, p.spent, 0.0)
        // 50 000 / 200 000 = 25%.
        assertEquals(25, p.percentage)
    }

    @Test fun categoryIdsMapToAndFromTheBackend() = runBlocking {
        val cats = c.categoryRepository
        cats.create(income = false, parentId = "exp.food", name = "Panadería", vis = "auto")
        val bakery = cats.nodes.value.single { it.name == "Panadería" }
        val backendId = bakery.backendId!!
        // A custom category's local id is "c:" plus its backend id, while its parent keeps the
        // seeded id.
        assertEquals("c:$backendId", bakery.id)
        assertEquals("exp.food", bakery.parentId)
        assertEquals(backendId, cats.backendIdFor(bakery.id))
        assertEquals(bakery.id, cats.idForBackendId(backendId))
        val sent = expense(8_000.0, bakery.id)
        val wire = ApiClient.api.getTransactions().single { it.id == sent.id }
        // On the wire, a custom subcategory is sent as its seeded parent in categoryId and its
        // backend id in subcategoryId.
        assertEquals("exp.food" to backendId, wire.categoryId to wire.subcategoryId)
        assertEquals(bakery.id, sent.category)
        // A seeded subcategory comes back under its own id.
        assertEquals("exp.food.coffee", expense(4_000.0, "exp.food.coffee").category)
    }

    @Test fun sessionStoreKeepsTokensAcrossARestart() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        SessionStore(ctx).saveTokens("access-1", "refresh-1")
        val restarted = SessionStore(ctx)
        assertEquals("access-1" to "refresh-1", restarted.accessToken to restarted.refreshToken)
        // UNDISPATCHED starts collecting before endSession emits, so the reason is not missed;
        // first() takes one value.
        val reason = async(start = CoroutineStart.UNDISPATCHED) { restarted.sessionEnded.first() }
        restarted.endSession(SessionEndReason.EXPIRED)
        assertEquals(SessionEndReason.EXPIRED, reason.await())
        // Stores created after endSession read no tokens.
        assertNull(SessionStore(ctx).accessToken)
        assertNull(SessionStore(ctx).refreshToken)
    }
}
