package com.landeza.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (tools/start-app.sh): MainActivity under Robolectric, the Android host here,
 * against the backend stand-in on 127.0.0.1. It writes what the app shows to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(100)
        Screenshots.capture("1-splash")
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        Screenshots.capture("2-start")
    }
}
