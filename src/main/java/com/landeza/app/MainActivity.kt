package com.landeza.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.ThemeController
import com.landeza.app.ui.components.IdleTracker
import com.landeza.app.ui.nav.LandezaApp
import com.landeza.app.ui.theme.LandezaTheme

/** The single activity. A FragmentActivity, because BiometricPrompt (and findFragmentActivity) need one. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            val dark by ThemeController.darkOverride.collectAsStateWithLifecycle()
            LandezaTheme(darkTheme = dark ?: isSystemInDarkTheme()) { LandezaApp() }
        }
    }

    /** Any touch or key restarts the idle auto-lock timer (IdleLogoutEffect). */
    override fun onUserInteraction() {
        super.onUserInteraction()
        IdleTracker.touch()
    }
}
