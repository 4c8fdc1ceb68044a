/*
 * Shared pieces for the sign-in and registration screens: a logo that follows the theme, a
 * scrolling scaffold with a title and subtitle, and a full-width text link. AuthLayout stacks the
 * logo, title and subtitle, then runs the caller's content in an inner column. That column spaces
 * the children evenly, so each screen passes only its fields and buttons. AuthLogo reads
 * ThemeController.darkOverride as lifecycle-aware state, so it switches artwork when the override
 * changes.
 */
package com.landeza.app.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.R
import com.landeza.app.data.ThemeController
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas

/** The Landeza mark, in the variant of the resolved theme (user override, else the device). */
@Composable
fun AuthLogo() {
    // A null override means the user made no choice, so the device setting decides; a non-null
    // value wins whether it says dark or light.
    val dark = ThemeController.darkOverride.collectAsStateWithLifecycle().value ?: isSystemInDarkTheme()
    // The null contentDescription marks the image as decorative for accessibility services.
    Image(
        painter = painterResource(if (dark) R.drawable.logo_mark_dark else R.drawable.logo_mark_light),
        contentDescription = null,
        modifier = Modifier.size(48.dp),
    )
}

/** Shared scaffold of the auth screens: canvas, logo, title and subtitle over a scrolling body. */
@Composable
fun AuthLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the scroll area spans the full width and the 24dp
    // side padding is applied to the scrolled content.
    Column(
        Modifier
            .fillMaxSize()
            .appCanvas(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        AuthLogo()
        // The title sits 14dp below the logo; -0.03em at 28sp tightens each character by about
        // 0.84sp.
        Text(
            text = title,
            modifier = Modifier.padding(top = 14.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.03).em,
            lineHeight = 34.sp,
        )
        // The 20dp bottom padding is the gap between the subtitle and the first content child.
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = 7.dp, bottom = 20.dp),
            color = LandezaColors.current.loginTextMuted,
            fontSize = 14.sp,
        )
        // The content lambda runs in this Column's ColumnScope; spacedBy puts 16dp between
        // children, not before the first or after the last.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), content = content)
        // Leaves room under the last child when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}

/** A full-width text link, such as "back" or "I already have an account", kept to one unwrapped line. */
@Composable
internal fun TextLink(text: String, onClick: () -> Unit) {
    // The 48dp minimum height keeps the text link a full-size touch target; the clip keeps the
    // click ripple inside the rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick, role = Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        // With one line and no soft wrap, a label wider than the box is cut off instead of
        // wrapping onto a second line.
        Text(text, style = LandezaType.label, color = LandezaColors.current.link, maxLines = 1, softWrap = false)
    }
}
