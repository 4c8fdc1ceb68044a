/*
 * Checks the home guide for a user whose seen-guides set is cleared in prepare: the guide starts
 * on home, Skip records "welcome" in guidesSeen, and the settings option that shows guides again
 * empties the set, so the guide starts again once back on home. All texts come from tr, and tap
 * and back are shared helpers.
 */
package com.landeza.app.tour

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.back
import com.landeza.app.tap
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import kotlinx.coroutines.runBlocking
import org.junit.Test

class TourTest : AppTest() {
    override fun prepare() {
        signUp()
        // getOrThrow fails the setup if the guides cannot be reset.
        runBlocking { AppContainer.authRepository.updateGuides(emptySet(), false).getOrThrow() }
    }

    /**
     * Reads the signed-in user's preferences, so it fails if no user is signed in.
     */
    private fun seen() = AppContainer.authRepository.currentUser.value!!.preferences.guidesSeen

    @Test fun homeGuideShowsOnceAndSettingsBringsItBack() {
        waitForText(tr(StringKey.TOUR_WELCOME_INTRO_TITLE))
        rule.onNodeWithText(tr(StringKey.TOUR_NEXT)).performClick()
        waitForText(tr(StringKey.TOUR_WELCOME_BALANCE_TITLE))
        rule.onNodeWithText(tr(StringKey.TOUR_SKIP)).performClick()
        // Skipping after one step still records the whole welcome guide as seen.
        rule.waitUntil(10_000) { "welcome" in seen() }
        // The skipped step no longer appears on screen.
        rule.onAllNodesWithText(tr(StringKey.TOUR_WELCOME_BALANCE_TITLE)).assertCountEquals(0)

        rule.onNodeWithContentDescription("Perfil").performClick()
        tap(tr(StringKey.TITLE_SETTINGS))
        tap(tr(StringKey.SET_GUIDES_AGAIN))
        // Waits until the option has cleared every seen guide.
        rule.waitUntil(10_000) { seen().isEmpty() }
        // Two backs: from settings to the profile, then from the profile to home.
        back(); waitForText(tr(StringKey.PROFILE_LOGOUT)); back()
        waitForText(tr(StringKey.TOUR_WELCOME_INTRO_TITLE))
    }
}
