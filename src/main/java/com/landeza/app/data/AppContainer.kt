package com.landeza.app.data

import android.content.Context
import androidx.credentials.CredentialManager
import com.landeza.app.data.local.BiometricStore
import com.landeza.app.data.local.OnboardingStore
import com.landeza.app.data.local.SessionStore
import com.landeza.app.data.repository.AlertRepository
import com.landeza.app.data.repository.AuthRepository
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.data.repository.CategoryRepository
import com.landeza.app.data.repository.CurrencyRepository
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.data.repository.GoalRepository
import com.landeza.app.data.repository.NotificationRepository
import com.landeza.app.data.repository.RecurringSeriesRepository
import com.landeza.app.data.repository.TransactionRepository
import com.landeza.app.data.repository.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's stores and repositories, built once by [init]. */
object AppContainer {
    private var initialized = false

    lateinit var sessionStore: SessionStore
        private set
    lateinit var onboardingStore: OnboardingStore
        private set
    lateinit var biometricStore: BiometricStore
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var currencyRepository: CurrencyRepository
        private set
    lateinit var categoryRepository: CategoryRepository
        private set
    lateinit var walletRepository: WalletRepository
        private set
    lateinit var transactionRepository: TransactionRepository
        private set
    lateinit var budgetRepository: BudgetRepository
        private set
    lateinit var goalRepository: GoalRepository
        private set
    lateinit var recurringSeriesRepository: RecurringSeriesRepository
        private set
    lateinit var fixedExpenseRepository: FixedExpenseRepository
        private set
    lateinit var alertRepository: AlertRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set

    /** Set once the splash has started deciding the session in this process. */
    @Volatile var sessionBootstrapped = false

    /** Work that must outlive a screen. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _dataLoaded = MutableStateFlow(false)
    /** True once the signed-in user's data has been loaded. */
    val dataLoaded: StateFlow<Boolean> = _dataLoaded.asStateFlow()

    /** Builds everything on the first call; later calls do nothing. */
    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        val ctx = context.applicationContext
        // The stores come first: ApiClient reads the session store.
        sessionStore = SessionStore(ctx)
        onboardingStore = OnboardingStore(ctx)
        biometricStore = BiometricStore(ctx)
        authRepository = AuthRepository(CredentialManager.create(ctx))
        currencyRepository = CurrencyRepository()
        categoryRepository = CategoryRepository()
        walletRepository = WalletRepository()
        transactionRepository = TransactionRepository(categoryRepository)
        budgetRepository = BudgetRepository(categoryRepository)
        goalRepository = GoalRepository()
        recurringSeriesRepository = RecurringSeriesRepository(categoryRepository)
        fixedExpenseRepository = FixedExpenseRepository(categoryRepository)
        notificationRepository = NotificationRepository()
        alertRepository = AlertRepository(recurringSeriesRepository, transactionRepository, budgetRepository, goalRepository, appScope)
        initialized = true
    }

    /**
     * Reloads the signed-in user's data: currencies and categories first (the others map through
     * them), then wallets, transactions, budgets, goals, series and the fixed summary. A failing
     * repository does not stop the others. Then [dataLoaded] turns true and the alerts refresh.
     */
    suspend fun refreshUserData() {
        runCatching { currencyRepository.refresh() }
        runCatching { categoryRepository.refresh() }
        runCatching { walletRepository.refresh() }
        runCatching { transactionRepository.refresh() }
        runCatching { budgetRepository.refresh() }
        runCatching { goalRepository.refresh() }
        runCatching { recurringSeriesRepository.refresh() }
        runCatching { fixedExpenseRepository.refresh() }
        _dataLoaded.value = true
        runCatching { alertRepository.refresh() }
    }

    /** Empties every user data flow (logout, session end, data reset). */
    internal fun clearUserData() {
        _dataLoaded.value = false
        currencyRepository.clear()
        categoryRepository.clear()
        walletRepository.clear()
        transactionRepository.clear()
        budgetRepository.clear()
        goalRepository.clear()
        recurringSeriesRepository.clear()
        fixedExpenseRepository.clear()
        notificationRepository.clear()
    }
}
