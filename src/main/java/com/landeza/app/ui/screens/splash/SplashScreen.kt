/*
 * Draws a full-screen splash on the Material background colour: a 72dp mark with a 28dp spinner
 * below it. The mark's light or dark variant comes from ThemeController's override. That override
 * is collected with lifecycle awareness, so the image changes when the override changes.
 */
package com.landeza.app.ui.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.R
import com.landeza.app.data.ThemeController
import com.landeza.app.ui.theme.LandezaColors

// Bare background + the Landeza mark + a small progress spinner.
@Composable
fun SplashScreen() {
    // The user's explicit Light/Dark override when set, else the device theme.
    val overridden = ThemeController.darkOverride.collectAsStateWithLifecycle().value
    // An override of false forces the light mark even on a dark device; only null defers to
    // isSystemInDarkTheme.
    val dark = overridden ?: isSystemInDarkTheme()
    // The Box fills the screen and centres the column on both axes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The column stacks the mark and the spinner, centring each horizontally against the wider
        // of the two.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Because contentDescription is null, accessibility services treat the mark as
            // decorative.
            Image(
                painter = painterResource(
                    if (dark) R.drawable.splash_icon_dark else R.drawable.splash_icon_light
                ),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            // The spinner colour is read from LandezaColors.current, so it follows whatever theme
            // wraps this composable.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .size(28.dp),
                color = LandezaColors.current.link,
                strokeWidth = 3.dp,
            )
        }
    }
}
