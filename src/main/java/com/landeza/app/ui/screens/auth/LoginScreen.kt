/*
 * Renders the sign-in screen. It keeps the form fields, error text and busy flags in Compose state
 * and hands them to the suspend helpers loginWithCredentials, loginWithBiometric and
 * loginWithGoogle. Each helper runs in the screen's coroutine scope, reads and writes those
 * states, and calls onAuthenticated when it succeeds. A LaunchedEffect opens the biometric prompt
 * by itself once, when biometric login first becomes usable. The layout puts a fixed header above
 * a scrolling form, with a create-account link pinned at the bottom.
 */
package com.landeza.app.ui.screens.auth

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.ThemeController
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.LandezaPrimaryButton
import com.landeza.app.ui.components.LandezaTextField
import com.landeza.app.ui.components.GoogleSignInButton
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.biometricsAvailable
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    onAuthenticated: () -> Unit,
    onForgotPassword: () -> Unit,
    onCreateAccount: () -> Unit,
) {
    // Plain remember, unlike autoPrompted: typed text, error and loading flags are reset when the
    // activity is recreated.
    // Held as states too: the LoginWith* helpers take and set them directly.
    val emailState = remember { mutableStateOf("") }
    // The delegated var and the state object point to the same value. Typing through email and
    // writes made by a helper through emailState change one value, and both cause recomposition.
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var passwordVisible by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val googleLoadingState = remember { mutableStateOf(false) }
    var googleLoading by googleLoadingState
    // Driven only through loginWithBiometric. While it is true, the biometric row cannot be tapped
    // again.
    val biometricBusyState = remember { mutableStateOf(false) }
    // Declared as a read-only val because this composable never writes the flag. Only the state
    // object passed to loginWithBiometric changes it.
    val biometricBusy by biometricBusyState
    // Auto-prompt tetap persisten agar rotasi/recreate tidak memicu ulang.
    var autoPrompted by rememberSaveable { mutableStateOf(false) }
    // Coroutines launched here belong to the composition, not to any one effect. They are
    // cancelled when LoginScreen leaves composition, so a login still running is stopped if the
    // user navigates away.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val c = LandezaColors.current

    // Dark mode: user override from ThemeController, else the system setting.
    val themeInDark = ThemeController.darkOverride.collectAsStateWithLifecycle().value
        ?: isSystemInDarkTheme()

    // Biometric login is only offered when the user turned it on AND the device
    // can actually authenticate — otherwise the button would be a dead control.
    val biometricEnrolled by AppContainer.authRepository.biometricEnrolled
        .collectAsStateWithLifecycle(initialValue = false)
    // Recomputed on every recomposition. Until the enrollment flow emits, its initial value false
    // keeps this false, so neither the biometric row nor the auto-prompt appears before the stored
    // setting is known.
    val canUseBiometric = biometricEnrolled && biometricsAvailable(context)
    val btnShape = RoundedCornerShape(12.dp)

    // Tap / auto-prompt ikut handler async yang sama agar tidak pernah ganda.
    val biometricLogin: () -> Unit = {
        scope.launch {
            loginWithBiometric(
                context = context,
                error = errorState,
                biometricLoading = biometricBusyState,
                onLoginSuccess = onAuthenticated,
            )
        }
    }

    // Keyed on canUseBiometric, so the effect runs again whenever that value changes. For example,
    // it runs again when enrollment first reads false and then emits true. The autoPrompted guard
    // limits the prompt to one automatic attempt per saved screen state.
    LaunchedEffect(canUseBiometric) {
        if (canUseBiometric && !autoPrompted) {
            // Set before the prompt is launched, so a later restart of this effect, or a recreated
            // activity restoring the saved flag, sees true and does not prompt again.
            autoPrompted = true
            // Launches in the remembered scope, not the effect's own scope. If the key changes and
            // the effect is cancelled, the prompt already shown keeps running.
            biometricLogin()
        }
    }

    // loading is set synchronously, before the coroutine is scheduled, so the enter button turns
    // disabled and busy right away. loginWithCredentials is responsible for clearing it.
    val doSignIn: () -> Unit = {
        loading = true
        scope.launch {
            // Gets the state objects rather than their current values, so the helper reads email
            // and password when it runs and can set loading and error itself. errorMessage is not
            // cleared here. Editing either field clears it.
            loginWithCredentials(
                email = emailState,
                password = passwordState,
                onLoginSuccess = onAuthenticated,
                loading = loadingState,
                error = errorState,
            )
        }
    }
    // Sets googleLoading and clears any old error at once, before launching. loginWithGoogle then
    // owns both states until it finishes.
    val doGoogle: () -> Unit = {
        googleLoading = true
        errorMessage = null
        scope.launch {
            loginWithGoogle(
                context = context,
                onLoginSuccess = onAuthenticated,
                googleLoading = googleLoadingState,
                error = errorState,
            )
        }
    }

    // Three vertical regions: the header at its natural height, a middle column weighted to fill
    // the rest, and the create-account row last, so that row stays at the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .appCanvas(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed top gap and header block: the logo, then the title and subtitle, spaced 14dp
        // apart.
        Spacer(Modifier.height(28.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AuthLogo()
            Column {
                Text(
                    text = tr(StringKey.AUTH_LOGIN_TITLE),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.03).em,
                    lineHeight = 34.sp,
                )
                Text(
                    text = tr(StringKey.AUTH_LOGIN_SUB),
                    modifier = Modifier.padding(top = 7.dp),
                    color = c.loginTextMuted,
                    fontSize = 14.sp,
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // weight(1f) gives this column only the height the header and footer leave over.
        // verticalScroll lets the fields and buttons scroll inside that height when they do not
        // fit, instead of pushing the footer off screen.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Every edit also clears errorMessage, so a failure message disappears as soon as
                // the user corrects the input.
                LandezaTextField(
                    value = email,
                    onValueChange = {
                        email = it
                        errorMessage = null
                    },
                    label = tr(StringKey.AUTH_EMAIL),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // Masking is controlled from here: passwordVisible is toggled by the field's own
                // toggle callback and passed back in on the next recomposition.
                LandezaTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        errorMessage = null
                    },
                    label = tr(StringKey.AUTH_PASSWORD),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    isPassword = true,
                    passwordVisible = passwordVisible,
                    onTogglePassword = { passwordVisible = !passwordVisible },
                )
                // Shown only while a message is set. The login helpers set it on failure, and
                // field edits clear it.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Padding is applied after clickable, so the tappable area includes the 14dp
                    // above and below the text, not just the glyphs.
                    Text(
                        text = tr(StringKey.AUTH_FORGOT),
                        color = c.link,
                        style = LandezaType.label,
                        modifier = Modifier
                            .clickable(role = Role.Button, onClick = onForgotPassword)
                            .padding(vertical = 14.dp),
                    )
                }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stays disabled while loading is true. A second tap cannot start a second
                // credential login until loginWithCredentials clears the flag.
                LandezaPrimaryButton(
                    text = tr(StringKey.AUTH_ENTER),
                    onClick = doSignIn,
                    enabled = !loading,
                    loading = loading,
                )
                // Left out entirely unless the user has enrolled and the device can authenticate.
                // While biometricBusy is true, the row fades to 0.38 alpha and its clickable is
                // disabled. It calls the same biometricLogin lambda as the auto-prompt.
                if (canUseBiometric) {
                    // Alternatif masuk selain email+password. Tap memicu auth
                    // sistem; gagal/batal ditampilkan error yang sama.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .alpha(if (biometricBusy) 0.38f else 1f)
                            .clip(btnShape)
                            .border(1.dp, c.borderInput, btnShape)
                            .clickable(
                                enabled = !biometricBusy,
                                role = Role.Button,
                                onClick = biometricLogin,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fingerprint icon 20dp in size, in the same onBackground color as the
                        // label, centered with it by the row's spacedBy arrangement.
                        V2Icon(V2Icons.fingerprint, MaterialTheme.colorScheme.onBackground, 20.dp)
                        Text(
                            text = tr(StringKey.AUTH_BIOMETRIC_ENTER),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }

                if ("".isNotBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(modifier = Modifier.weight(1f))
                        Text(
                            text = tr(StringKey.AUTH_OR),
                            modifier = Modifier.padding(horizontal = 12.dp),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.08.em,
                            color = c.loginTextMuted,
                        )
                        HorizontalDivider(modifier = Modifier.weight(1f))
                    }

                    GoogleSignInButton(
                        onClick = doGoogle,
                        enabled = !googleLoading,
                        busy = googleLoading,
                    )
                }
            }
        }
        // Sits outside the scrolling column, so it is always visible. The whole row is the click
        // target, and heightIn keeps it at least 48dp tall even though its text is smaller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 12.dp)
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onCreateAccount),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The trailing space separates this prompt from the link text in the next Text,
            // because the two are separate composables laid side by side.
            Text(
                text = tr(StringKey.AUTH_NEW_HERE) + " ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = LandezaType.bodySm,
            )
            Text(
                text = tr(StringKey.AUTH_CREATE),
                color = c.link,
                style = LandezaType.label,
            )
        }
    }
}
