/*
 * Hosts the app's whole navigation shell: one Compose NavHost inside a Scaffold with an optional
 * bottom bar, plus global snackbar, tour and confirm overlays drawn above it. Control always
 * starts at "splash", where LaunchedSplashNavigation restores the session and picks login,
 * first_run or home through splashDestinationFor. Auth screens go through routeAfterAuth, and the
 * session-end and idle-logout flows send the user back to login. State shared across routes is the
 * one navController, the snackbar state, AppContainer.sessionBootstrapped and the
 * NmPrefill/LoanPrefill singletons that carry choices into the add screen. Transitions come from
 * routeEnter/routeExit, and navigateAsRoot is the one helper that wipes the back stack.
 */
package com.landeza.app.ui.nav

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.landeza.app.data.AppContainer
import com.landeza.app.data.local.SessionEndReason
import com.landeza.app.data.model.LoanKind
import com.landeza.app.ui.AlertTarget
import com.landeza.app.ui.ConfirmHost
import com.landeza.app.ui.SnackHost
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.components.AddActionsSheet
import com.landeza.app.ui.components.IdleLogoutEffect
import com.landeza.app.ui.screens.addtransaction.AddTransactionScreen
import com.landeza.app.ui.screens.addtransaction.NmPrefill
import com.landeza.app.ui.screens.auth.ForgotPasswordScreen
import com.landeza.app.ui.screens.auth.LoginScreen
import com.landeza.app.ui.screens.auth.RegisterScreen
import com.landeza.app.ui.screens.auth.ResetPasswordScreen
import com.landeza.app.ui.screens.budgets.PlanesScreen
import com.landeza.app.ui.screens.home.HomeScreen
import com.landeza.app.ui.screens.loans.LoanPrefill
import com.landeza.app.ui.screens.onboarding.FirstRunScreen
import com.landeza.app.ui.screens.profile.ProfileScreen
import com.landeza.app.ui.screens.recurring.RecurringScreen
import com.landeza.app.ui.screens.reports.ReportsScreen
import com.landeza.app.ui.screens.scanner.ScannerScreen
import com.landeza.app.ui.screens.settings.CategoriesScreen
import com.landeza.app.ui.screens.settings.ChangePasswordScreen
import com.landeza.app.ui.screens.settings.CurrenciesScreen
import com.landeza.app.ui.screens.settings.RiskAction
import com.landeza.app.ui.screens.settings.RiskActionScreen
import com.landeza.app.ui.screens.settings.SettingsScreen
import com.landeza.app.ui.screens.splash.SplashScreen
import com.landeza.app.ui.screens.transactions.TransactionDetailScreen
import com.landeza.app.ui.screens.transactions.TransactionsScreen
import com.landeza.app.ui.screens.wallets.WalletsScreen
import com.landeza.app.ui.theme.LandezaMotion
import com.landeza.app.ui.theme.rememberReducedMotion
import com.landeza.app.ui.tour.LocalTourRegistry
import com.landeza.app.ui.tour.TourHost
import com.landeza.app.ui.tour.TourRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Duración del fade-out de salida; la ruta nueva espera este tiempo antes de aparecer.
private const val ROUTE_FADE_OUT = 90

/**
 * Root composable: every route, callback and session effect closes over the controller and state
 * declared at its top, so the local helpers only work from inside this function.
 */
@Composable
fun LandezaApp() {
    // A single controller for the whole app; all nested helpers and screen callbacks navigate
    // through it.
    val navController = rememberNavController()
    // Observed as state so a route change recomposes the bottom bar, the SnackHost offset and
    // TourHost.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is the destination's route pattern, e.g. "transaction_detail/{id}" rather than the
    // filled-in path, and it is null until NavHost has set its graph.
    val route = backStackEntry?.destination?.route
    // Set only by the FAB and cleared by each action of the sheet drawn at the end of this
    // function.
    var showAddActions by remember { mutableStateOf(false) }
    // Click callbacks are not suspending, so the suspend helpers below are launched here; the jobs
    // are cancelled when LandezaApp leaves composition.
    val scope = rememberCoroutineScope()
    // One host state shared by the Scaffold's SnackbarHost and both session effects, so their
    // messages queue in the same place.
    val snackbarHostState = remember { SnackbarHostState() }
    // Read through the state, so the effects below use the current language's texts.
    val t by rememberUpdatedState(rememberStrings())

    // Tras autenticarse: home si el onboarding está completo, si no first_run.
    suspend fun routeAfterAuth() {
        // The loaded user's flag wins; the onboarding store's first emission is read only when the
        // user value is absent.
        val onboardingDone = AppContainer.authRepository.currentUser.value?.onboardingCompleted
            ?: AppContainer.onboardingStore.onboardingCompleted.first()
        // Made root so Back cannot return to login, register or first_run after authenticating.
        navigateAsRoot(navController, if (onboardingDone) "home" else "first_run")
    }

    // Cierra la sesión y deja [route] (login o registro) como nueva raíz.
    suspend fun logoutTo(route: String) {
        // Logout runs to completion before the stack is replaced, so the new root never sees the
        // old session.
        AppContainer.authRepository.logout()
        navigateAsRoot(navController, route)
    }

    // Tabs replace each other above home instead of piling up: home → transactions → reports
    // leaves the stack as home, reports, and launchSingleTop keeps a tab from being pushed twice.
    fun navigateToTab(tabRoute: String) {
        navController.navigate(tabRoute) {
            popUpTo("home") { inclusive = false }
            launchSingleTop = true
        }
    }

    /**
     * Navega al origen de una alerta.
     * Movimientos→tab Movimientos; Programados→recurring; Planes·*→tab Planes del bloque correcto.
     */
    fun openAlertTarget(target: AlertTarget) {
        // The Int is the Planes tab index the budgets route reads; the "LENT"/"BORROWED" strings
        // must match a LoanKind name, or the budgets entry falls back to LENT.
        when (target) {
            AlertTarget.MOVIMIENTOS -> navigateToTab("transactions")
            // Recurring is pushed on top, not switched to as a tab, so Back returns to the screen
            // that showed the alert.
            AlertTarget.PROGRAMADOS -> navController.navigate("recurring")
            AlertTarget.PLANES_BUDGETS -> navigateToTab(LandezaDestinations.budgets(0))
            AlertTarget.PLANES_GOALS -> navigateToTab(LandezaDestinations.budgets(1))
            AlertTarget.PLANES_LOANS_LENT ->
                navigateToTab(LandezaDestinations.budgets(2, "LENT"))
            AlertTarget.PLANES_LOANS_BORROWED ->
                navigateToTab(LandezaDestinations.budgets(2, "BORROWED"))
        }
    }

    // Si el splash aún no corrió en este proceso, vuelve a él para decidir el destino.
    LaunchedEffect(Unit) {
        // sessionBootstrapped is set only by the splash effect. When it is still false but the
        // stack already shows another route, as with restored saved state, splash must run first
        // to restore the session.
        if (!AppContainer.sessionBootstrapped) {
            // NavHost sets its graph when it first composes: wait for its first entry.
            if (navController.currentBackStackEntryFlow.first().destination.route != "splash")
                // Made root so the other routes are dropped and Back cannot reach them before the
                // session is known.
                navigateAsRoot(navController, "splash")
        }
    }

    // Sesión terminada: el repositorio limpia, vuelve a Login y avisa.
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the message is dismissed or times out, so events are handled
        // one at a time, in order. Every reason other than IDLE shows the expired hint.
        AppContainer.sessionStore.sessionEnded.collect { reason ->
            AppContainer.authRepository.onSessionEnded()
            // Navigation happens before showSnackbar because that call suspends until the message
            // is gone; reversing the order would leave the old screen visible meanwhile.
            navigateAsRoot(navController, LandezaDestinations.LOGIN)
            snackbarHostState.showSnackbar(
                t(if (reason == SessionEndReason.IDLE) StringKey.COMMON_SESSION_IDLE else StringKey.COMMON_SESSION_EXPIRED),
            )
        }
    }

    // Cierre por inactividad: vuelve a Login y avisa.
    LaunchedEffect(Unit) {
        // Unlike sessionEnded, this flow does not call onSessionEnded here; each event navigates
        // first and then waits on its snackbar.
        AppContainer.authRepository.idleLogouts.collect {
            navigateAsRoot(navController, LandezaDestinations.LOGIN)
            snackbarHostState.showSnackbar(t(StringKey.COMMON_SESSION_IDLE))
        }
    }

    // Sits outside the NavHost, so it is part of the composition on every route, including splash
    // and the auth screens.
    IdleLogoutEffect()

    // Registry del tour guiado; remember lo mantiene mientras dure la composición.
    val tourRegistry = remember { TourRegistry() }

    // Screens inside the NavHost read the registry through LocalTourRegistry, while TourHost gets
    // the same instance as a parameter.
    CompositionLocalProvider(LocalTourRegistry provides tourRegistry) {
    // Later children draw on top: SnackHost over the Scaffold, TourHost over that, ConfirmHost
    // above all.
    Box(Modifier.fillMaxSize()) {
        // The NavHost's bottom padding subtracts fabTouchTop so content runs under the FAB's
        // raised part; with 80.dp of bar padding and a fabTouchTop of 20.dp content gets 60.dp,
        // and with no bar the negative result is clamped to 0.dp.
        Scaffold(
            bottomBar = {
                if (bottomBarVisibleFor(route)) {
                    // The FAB opens the add-actions sheet instead of navigating; tab taps use
                    // navigateToTab, so the bar never grows the stack.
                    LandezaBottomBar(
                        currentRoute = route,
                        onTabSelected = { navigateToTab(it) },
                        onFabClick = { showAddActions = true },
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { innerPadding ->
            val reducedMotion = rememberReducedMotion()

            // Padding inferior reducido en fabTouchTop (nunca negativo).
            NavHost(
                navController = navController,
                startDestination = "splash",
                modifier = Modifier.padding(
                    top = innerPadding.calculateTopPadding(),
                    bottom = (innerPadding.calculateBottomPadding() - fabTouchTop).coerceAtLeast(0.dp),
                ),
                enterTransition = { routeEnter(initialState.destination.route, targetState.destination.route, true, reducedMotion) },
                exitTransition = { routeExit(initialState.destination.route, targetState.destination.route, true, reducedMotion) },
                popEnterTransition = { routeEnter(initialState.destination.route, targetState.destination.route, false, reducedMotion) },
                popExitTransition = { routeExit(initialState.destination.route, targetState.destination.route, false, reducedMotion) },
            ) {
                // The splash effect lives in this entry, so it runs when splash is composed and is
                // cancelled once navigateAsRoot removes the entry.
                composable("splash") {
                    SplashScreen()
                    LaunchedSplashNavigation(navController)
                }
                // routeAfterAuth suspends on the onboarding lookup, so it is launched in the app
                // scope.
                composable("login") {
                    LoginScreen(
                        onAuthenticated = { scope.launch { routeAfterAuth() } },
                        onForgotPassword = { navController.navigate("forgot_password") },
                        onCreateAccount = { navController.navigate("register") },
                    )
                }
                // Back pops to whatever opened register, normally login.
                composable("register") {
                    RegisterScreen(
                        onRegistered = { scope.launch { routeAfterAuth() } },
                        onBack = { navController.popBackStack() },
                    )
                }
                // Having a code pushes reset_password on top, so both password screens sit above
                // login.
                composable("forgot_password") {
                    ForgotPasswordScreen(
                        onBack = { navController.popBackStack() },
                        onHaveCode = { navController.navigate("reset_password") },
                    )
                }
                // Popping to login without removing it drops forgot_password and reset_password in
                // one step.
                composable("reset_password") {
                    ResetPasswordScreen(
                        onResetDone = { navController.popBackStack("login", inclusive = false) },
                    )
                }
                // Completing onboarding reruns routeAfterAuth, which re-reads the flag; the login
                // option goes straight to home as the new root.
                composable("first_run") {
                    FirstRunScreen(
                        onOnboardingCompleted = { scope.launch { routeAfterAuth() } },
                        onLoginWithAccount = { navigateAsRoot(navController, "home") },
                    )
                }
                // Movement and series lists push screens, while "see all movements" and upcoming
                // items switch tabs and so trim the stack back to home.
                composable("home") {
                    HomeScreen(
                        onOpenProfile = { navController.navigate("profile") },
                        onSeeAllMovements = { navigateToTab("transactions") },
                        onMovementClick = { id -> navController.navigate(LandezaDestinations.transactionDetail(id)) },
                        onUpcomingClick = { navigateToTab(LandezaDestinations.budgets(0)) },
                        onSeeAllUpcoming = { navController.navigate("recurring") },
                        onOpenWallets = { navController.navigate("wallets") },
                        onNavigate = ::openAlertTarget,
                    )
                }
                // Detail is pushed over the tab, so Back from detail lands on the list again.
                composable("transactions") {
                    TransactionsScreen(
                        onOpenScheduled = { navController.navigate("recurring") },
                        onOpenDetail = { id -> navController.navigate(LandezaDestinations.transactionDetail(id)) },
                    )
                }
                // A missing id becomes "" through orEmpty; the screen receives that empty string
                // instead of a null.
                composable(
                    route = "transaction_detail/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType }),
                ) { entry ->
                    val id = entry.arguments?.getString("id").orEmpty()
                    // Edit is pushed above detail, so saving the edit pops back to this detail
                    // screen.
                    TransactionDetailScreen(
                        transactionId = id,
                        onBack = { navController.popBackStack() },
                        onEdit = { editId -> navController.navigate(LandezaDestinations.editTransaction(editId)) },
                        onDeleted = { navController.popBackStack() },
                    )
                }
                // NmPrefill.backOnSave is set by Planes before it navigates here. On save this
                // screen is popped, then the flag decides: when true it is cleared and the user
                // stays where they came from, otherwise the transactions tab opens. Back also
                // clears it so a later open from elsewhere does not inherit it. Loan saves read
                // the chosen side first, pop, then open Planes tab 2 with that side's name, e.g.
                // "BORROWED".
                composable("add_transaction") {
                    AddTransactionScreen(
                        // Crear guarda y vuelve atrás; sin backOnSave sigue al tab Movimientos.
                        onCreated = { draft ->
                            navController.popBackStack()
                            if (NmPrefill.backOnSave) NmPrefill.backOnSave = false
                            else navigateToTab("transactions")
                        },
                        onBack = { NmPrefill.backOnSave = false; navController.popBackStack() },
                        onManageWallets = { navController.navigate("wallets") },
                        onManageCategories = { income -> navController.navigate(LandezaDestinations.categories(income)) },
                        onManageCurrencies = { navController.navigate("currencies") },
                        onLoanDone = {
                            // Préstamo creado → al tab Préstamos del bloque Planes, del lado elegido.
                            val kind = LoanPrefill.peekSide()
                            navController.popBackStack()
                            navigateToTab(LandezaDestinations.budgets(2, kind.name))
                        },
                    )
                }
                // Same screen in edit mode: saving only pops, without the NmPrefill handling or a
                // loan callback.
                composable(
                    route = "edit_transaction/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType }),
                ) { entry ->
                    val id = entry.arguments?.getString("id").orEmpty()
                    AddTransactionScreen(
                        editTransactionId = id,
                        onCreated = { navController.popBackStack() },
                        onBack = { navController.popBackStack() },
                        onManageWallets = { navController.navigate("wallets") },
                        onManageCategories = { income -> navController.navigate(LandezaDestinations.categories(income)) },
                        onManageCurrencies = { navController.navigate("currencies") },
                    )
                }
                // Series edit reuses the add screen with editSeriesId; it is opened from
                // recurring, so saving pops back there.
                composable(
                    route = "edit_series/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType }),
                ) { entry ->
                    val id = entry.arguments?.getString("id").orEmpty()
                    AddTransactionScreen(
                        editSeriesId = id,
                        onCreated = { navController.popBackStack() },
                        onBack = { navController.popBackStack() },
                        onManageWallets = { navController.navigate("wallets") },
                        onManageCategories = { income -> navController.navigate(LandezaDestinations.categories(income)) },
                        onManageCurrencies = { navController.navigate("currencies") },
                    )
                }
                // A transaction created from a scan replaces the whole stack with home instead of
                // returning to the scanner.
                composable("scanner") {
                    ScannerScreen(
                        onBack = { navController.popBackStack() },
                        onTransactionCreated = { navigateAsRoot(navController, "home") },
                    )
                }
                // tab defaults to -1, and takeIf turns it into null, meaning no tab was requested,
                // which differs from tab 0. side must equal a LoanKind name:
                // "budgets?tab=2&side=BORROWED" gives 2 and BORROWED, plain "budgets" gives null
                // and LENT, and an unknown side also gives LENT.
                composable(
                    route = "budgets?tab={tab}&side={side}",
                    arguments = listOf(
                        navArgument("tab") { type = NavType.IntType; defaultValue = -1 },
                        navArgument("side") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { entry ->
                    val tab = entry.arguments?.getInt("tab")?.takeIf { it >= 0 }
                    val side = entry.arguments?.getString("side")
                        ?.let { s -> LoanKind.entries.firstOrNull { it.name == s } }
                        ?: LoanKind.LENT
                    // Both NmPrefill fields are written before navigating, since the add screen
                    // and its onCreated handler read them after this route has been left.
                    PlanesScreen(
                        initialTab = tab,
                        initialSide = side,
                        onAddTransaction = {
                            // Abre Agregar como ingreso y vuelve acá al guardar.
                            NmPrefill.income = true
                            NmPrefill.backOnSave = true
                            navController.navigate("add_transaction")
                        },
                    )
                }
                // Reached from home, profile and the add screens; Back returns to whichever opened
                // it.
                composable("wallets") {
                    WalletsScreen(onBack = { navController.popBackStack() })
                }
                // Create opens add_transaction without backOnSave, so saving there switches to the
                // transactions tab rather than returning here.
                composable("recurring") {
                    RecurringScreen(
                        onBack = { navController.popBackStack() },
                        onCreate = { navController.navigate("add_transaction") },
                        onEditSeries = { id -> navController.navigate(LandezaDestinations.editSeries(id)) },
                    )
                }
                // A tab destination with no callbacks; leaving it goes through the bottom bar.
                composable("reports") { ReportsScreen() }
                // Logout is launched because logoutTo suspends; it ends with login as the only
                // entry.
                composable("profile") {
                    ProfileScreen(
                        onBack = { navController.popBackStack() },
                        onSettings = { navController.navigate("settings") },
                        onWallets = { navController.navigate("wallets") },
                        onRecurring = { navController.navigate("recurring") },
                        onLogout = { scope.launch { logoutTo(LandezaDestinations.LOGIN) } },
                    )
                }
                // Every settings sub-screen is pushed on top, so each one's Back returns here.
                composable("settings") {
                    SettingsScreen(
                        onBack = { navController.popBackStack() },
                        onCategories = { navController.navigate(LandezaDestinations.categories()) },
                        onCurrencies = { navController.navigate("currencies") },
                        onChangePassword = { navController.navigate("settings_password") },
                        onResetAccount = { navController.navigate("settings_reset") },
                        onDeleteAccount = { navController.navigate("settings_delete") },
                    )
                }
                composable("settings_password") {
                    ChangePasswordScreen(onBack = { navController.popBackStack() })
                }
                // onDone does nothing here, so the user stays on this screen after the reset
                // action.
                composable("settings_reset") {
                    RiskActionScreen(
                        action = RiskAction.RESET,
                        onBack = { navController.popBackStack() },
                        onDone = {},
                    )
                }
                // After deletion login becomes the root, so Back cannot reach any settings screen.
                composable("settings_delete") {
                    RiskActionScreen(
                        action = RiskAction.DELETE,
                        onBack = { navController.popBackStack() },
                        onDone = { navigateAsRoot(navController, "login") },
                    )
                }
                // income is an optional query argument defaulting to false, so plain "categories"
                // opens the expense side.
                composable(
                    route = "categories?income={income}",
                    arguments = listOf(navArgument("income") { type = NavType.BoolType; defaultValue = false }),
                ) { entry ->
                    CategoriesScreen(
                        initialIncome = entry.arguments?.getBoolean("income") ?: false,
                        onBack = { navController.popBackStack() },
                    )
                }
                // Reached from settings and from the add screens; Back returns to the caller.
                composable("currencies") {
                    CurrenciesScreen(onBack = { navController.popBackStack() })
                }
            }
        }

        // Snackbar global, elevado sobre el bottom bar cuando está visible.
        SnackHost(if (bottomBarVisibleFor(route)) 92.dp else 24.dp)

        // Overlay del tour guiado.
        TourHost(route, tourRegistry)

        // Host global de diálogos de confirmación.
        ConfirmHost()
    }
    }

    // Drawn outside the provider and Box; each action hides the sheet before navigating so it does
    // not stay over the new screen.
    if (showAddActions) {
        AddActionsSheet(
            onDismiss = { showAddActions = false },
            onAddTransaction = { showAddActions = false; navController.navigate("add_transaction") },
            onScanProduct = { showAddActions = false; navController.navigate("scanner") },
        )
    }
}

/**
 * Splash de arranque: marca la sesión como arrancada, espera 400 ms, restaura la sesión y
 * decide el destino según sesión + onboarding.
 */
@Composable
private fun LaunchedSplashNavigation(navController: NavHostController) {
    // Keyed on Unit, so it runs once per composition of the splash entry, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The flag is set before the delay and before bootstrap. Once this effect has started, the
        // check in LandezaApp no longer sends the app back to splash, even while this one is still
        // waiting.
        AppContainer.sessionBootstrapped = true
        // The splash stays visible at least 400 ms even when bootstrap finishes immediately.
        delay(400L)
        // Returns whether a stored session was restored; user data is refreshed only in that case.
        val loggedIn = AppContainer.authRepository.bootstrap()
        // Sesión restaurada: refresca los datos del usuario antes de enrutar.
        if (loggedIn) AppContainer.refreshUserData()
        // first() takes the store's current value once instead of collecting updates.
        val onboarding = AppContainer.onboardingStore.onboardingCompleted.first()
        // The stack is cleared so Back from the chosen screen cannot return to splash.
        navigateAsRoot(navController, splashDestinationFor(loggedIn, onboarding))
    }
}

/** Decide el destino tras el splash según sesión + onboarding. Pura (testeable). */
fun splashDestinationFor(loggedIn: Boolean, onboardingDone: Boolean): String = when {
    // Checks run in order, so no session means login even with onboarding done: (false, true) →
    // login, (true, false) → first_run, (true, true) → home.
    !loggedIn -> "login"
    !onboardingDone -> "first_run"
    else -> "home"
}

// ── Transiciones (LandezaMotion: acelerón al salir, desaceleración al entrar) ──
// Entre tabs del bottom bar la dirección sigue el orden de los tabs; en el resto, ida o vuelta.

/** True si la navegación va "a la derecha" (hacia adelante). Pura. */
private fun fromRight(from: String?, to: String?, forward: Boolean): Boolean {
    // Both indexes must be non-negative, meaning both routes are bottom tabs; then tab order
    // decides, e.g. index 0 → 2 gives true even on a pop, and any other pair falls back to
    // forward.
    val fromIdx = bottomTabIndex(from)
    val toIdx = bottomTabIndex(to)
    return if (fromIdx >= 0 && toIdx >= 0) toIdx > fromIdx else forward
}

/**
 * Reduced motion gets a 150 ms fade only. Otherwise fade and slide both wait ROUTE_FADE_OUT (90
 * ms) for the old screen's fade, then run 160 ms, ending at 250 ms; on a 1080 px wide screen the
 * new route starts 108 px to the right when fromRight, or 108 px to the left otherwise.
 */
private fun routeEnter(from: String?, to: String?, forward: Boolean, reducedMotion: Boolean): EnterTransition {
    if (reducedMotion) return fadeIn(tween(durationMillis = 150, easing = LandezaMotion.StandardDecelerate))
    val fromRight = fromRight(from, to, forward)
    return fadeIn(tween(160, ROUTE_FADE_OUT, LandezaMotion.StandardDecelerate)) +
        slideInHorizontally(tween(160, ROUTE_FADE_OUT, LandezaMotion.Standard)) { width ->
            if (fromRight) width / 10 else -width / 10
        }
}

/**
 * The fade ends at 90 ms, before the new route starts, while the slide runs 160 ms; a 1080 px wide
 * screen shifts 54 px left when fromRight, opposite to the incoming screen. Reduced motion uses a
 * 75 ms fade only.
 */
private fun routeExit(from: String?, to: String?, forward: Boolean, reducedMotion: Boolean): ExitTransition {
    if (reducedMotion) return fadeOut(tween(75))
    val fromRight = fromRight(from, to, forward)
    return fadeOut(tween(durationMillis = ROUTE_FADE_OUT, easing = LandezaMotion.EmphasizedAccelerate)) +
        slideOutHorizontally(tween(durationMillis = 160, easing = LandezaMotion.EmphasizedAccelerate)) { width ->
            if (fromRight) -width / 20 else width / 20
        }
}

/** Navega limpiando el back stack completo. */
private fun navigateAsRoot(navController: NavHostController, route: String) {
    // popUpTo(0) with inclusive removes every entry, the graph's start included, so the new route
    // is the only one left; launchSingleTop keeps a second copy from being pushed.
    navController.navigate(route) {
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}
