/*
 * Base class for Robolectric tests that run the whole app. A rule chain resets the container,
 * session, onboarding flag and language, then calls prepare before the compose rule launches
 * MainActivity, so a subclass can create accounts and data the app will find at start. The helpers
 * create accounts and wallets through the app's own repositories and wait for text in the
 * semantics tree. The tap extension clicks through the semantics action rather than a touch.
 */
package com.landeza.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.PreferencesDto
import com.landeza.app.data.remote.UpdateMeRequest
import com.landeza.app.ui.AppLanguageState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app as it starts: [prepare] sets up the backend stand-in and the session, then MainActivity
 * launches and goes through the splash like a real start. Each test gets a clean session.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {

    /**
     * Not a rule on its own; it only runs inside the chain below, after the reset.
     */
    val rule = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher())

    /**
     * outerRule makes before() run ahead of the compose rule, that is, before MainActivity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppContainer.init(ApplicationProvider.getApplicationContext())
            runBlocking {
                // Ends any session a previous test left in the shared container.
                AppContainer.authRepository.onSessionEnded()
                AppContainer.onboardingStore.setCompleted(false)
            }
            // The tests match Spanish texts, so the language is fixed before each start.
            AppLanguageState.set(AppLanguage.ES)
            // Called last so the reset above cannot undo what a subclass prepares.
            prepare()
        }
    }).around(rule)

    /** Runs before the activity starts. */
    open fun prepare() {}

    /** A new account, signed in through the app's own repository; onboarded and without guides unless asked. */
    fun signUp(onboarded: Boolean = true, name: String = "Ana Prueba", password: String = PASSWORD): String {
        // The counter plus nanoTime keeps emails unique, since TestBackend keeps one backend for
        // the whole JVM and accounts from earlier tests stay registered.
        val email = "user${seq.incrementAndGet()}-${System.nanoTime()}@test.local"
        runBlocking {
            // getOrThrow fails the test at once if registration is refused.
            AppContainer.authRepository.register(name, email, password).getOrThrow()
            // guidesOff = true makes TourHost return early, so no guide overlay covers the screens
            // under test.
            ApiClient.api.updateMe(UpdateMeRequest(preferences = PreferencesDto(guidesOff = true, onboardingCompleted = onboarded)))
            // Runs after the preference update so the repository starts from the changed account.
            AppContainer.authRepository.bootstrap()
        }
        return email
    }

    fun wallet(name: String, balance: Double, type: WalletType = WalletType.CASH, currency: String = "COP") = runBlocking {
        AppContainer.walletRepository.create(name, type, balance, currency)
        AppContainer.walletRepository.refresh()
        // Throws if no wallet has that name; with duplicate names the first in the list is
        // returned.
        AppContainer.walletRepository.wallets.value.first { it.name == name }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        try {
            // Polls the unmerged tree, so text inside merged parents is found too.
            rule.waitUntil(timeoutMs) {
                rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            // On timeout the whole tree is printed before the failure is rethrown.
            System.err.println(rule.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
        return rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)[0]
    }

    companion object {
        const val PASSWORD = "clave1234"
        private val seq = AtomicInteger()
    }
}

/** Clicks the clickable element that shows [text], wherever it is scrolled (performScrollTo hangs under Robolectric). */
fun AppTest.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // Matching and clicking use the merged tree, and the first clickable match is taken.
    rule.onAllNodes(hasText(text, substring) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
}

/** The system back. */
fun AppTest.back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
