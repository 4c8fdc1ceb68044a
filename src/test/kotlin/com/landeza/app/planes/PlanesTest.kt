package com.landeza.app.planes

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Wallet
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config

/** A tall screen: every row and sheet field is laid out without scrolling. */
@Config(qualifiers = "w400dp-h1800dp")
abstract class PlanesTest : AppTest() {
    val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    lateinit var cash: Wallet

    override fun prepare() {
        signUp()
        cash = wallet("Efectivo", 1_000_000.0)
    }

    /** Taps the last node showing [text]: the sheet or dialog on top rather than the screen under it. */
    fun click(text: String) = waitForText(text).let { last(text, true).performClick() }

    fun last(text: String, unmerged: Boolean = false) =
        rule.onAllNodesWithText(text, useUnmergedTree = unmerged).let { it[it.fetchSemanticsNodes().size - 1] }

    fun field(index: Int = 0) = rule.onAllNodes(hasSetTextAction())[index]

    fun waitForDesc(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun waitForBalance(expected: Double) = rule.waitUntil(10_000) {
        runBlocking { AppContainer.walletRepository.refresh() }
        AppContainer.walletRepository.wallets.value.first { it.id == cash.id }.currentBalance == expected
    }

    /** From home, the Planes tab of the bottom bar, then the section [tab] of its tab row. */
    fun openPlanes(tab: String? = null) {
        waitForText("SALDO TOTAL")
        rule.onAllNodes(hasText("Planes") and hasClickAction())[0].performClick()
        waitForText("Metas")
        tab?.let { click(it) }
    }
}
