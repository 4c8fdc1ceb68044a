/*
 * Shows the signed-in user's profile header followed by tappable rows for settings, wallets,
 * recurring series and logout. ProfileScreen collects the current user, the wallet list and the
 * recurring series from repository flows and recomposes when any of them emits. It derives the
 * detail text of each row from those lists. Every row is drawn by ProfileRow, whose optional tint
 * switches a row from the neutral style with a chevron to a coloured style without one.
 * InitialsAvatar draws the round header badge.
 */
package com.landeza.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDateLong
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.IconCircle
import com.landeza.app.ui.components.LandezaCard
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.glyphIcon
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.screens.settings.RowDivider
import com.landeza.app.ui.screens.settings.SettingsPage
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.ctaBrush

/** Circle with the user's initials on the action gradient. */
@Composable
fun InitialsAvatar(initials: String, size: Dp, modifier: Modifier = Modifier) {
    // Clipping comes before the background, so the gradient fills only the circle, and the
    // initials are centred inside it.
    Box(modifier.size(size).clip(CircleShape).background(ctaBrush()), contentAlignment = Alignment.Center) {
        // Only sizes strictly above 48dp get the larger headline style, so the 72dp profile avatar
        // uses it and a 48dp or smaller avatar uses label. maxLines = 1 keeps longer initials from
        // wrapping.
        Text(initials, style = if (size > 48.dp) LandezaType.headline else LandezaType.label, color = Color.White, maxLines = 1)
    }
}

/**
 * Perfil: iniciales, nombre, correo y "miembro desde"; filas a ajustes, cuentas (con su número)
 * y programados (con los activos), y cerrar sesión.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onWallets: () -> Unit,
    onRecurring: () -> Unit,
    onLogout: () -> Unit,
) {
    val t = rememberStrings()
    val c = LandezaColors.current
    // These three repository flows are collected only while the lifecycle is at least STARTED. Any
    // new emission recomposes the screen with fresh values.
    val user by AppContainer.authRepository.currentUser.collectAsStateWithLifecycle()
    val wallets by AppContainer.walletRepository.wallets.collectAsStateWithLifecycle()
    val series by AppContainer.recurringSeriesRepository.series.collectAsStateWithLifecycle()
    // Only series flagged active are counted, so paused series never raise the number shown in the
    // recurring row. An empty list gives 0.
    val active = series.count { it.active }

    SettingsPage(t(StringKey.TITLE_PROFILE), onBack) {
        // A delegated property cannot be smart-cast, so the value is copied to a local. The null
        // check then makes u non-null inside the block.
        val u = user
        // With no signed-in user the header is skipped, but both cards, including logout, still
        // render.
        if (u != null) {
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                InitialsAvatar(u.avatarInitials, 72.dp)
                Text(u.name, Modifier.padding(top = 12.dp), style = LandezaType.title, color = MaterialTheme.colorScheme.onBackground)
                Text(u.email, style = LandezaType.bodySm, color = c.textDim)
                // A blank memberSince skips the whole line, so fmtDateLong only ever receives a
                // non-blank value.
                if (u.memberSince.isNotBlank()) {
                    Text(t(StringKey.PROFILE_MEMBER_SINCE, fmtDateLong(u.memberSince)), style = LandezaType.caption, color = c.textDim)
                }
            }
        }
        LandezaCard(Modifier.fillMaxWidth()) {
            Column {
                ProfileRow(Icons.Outlined.Settings, t(StringKey.TITLE_SETTINGS), t(StringKey.PROFILE_SETTINGS_DETAIL), onSettings)
                RowDivider()
                ProfileRow(
                    glyphIcon(V2Icons.wallet), t(StringKey.WALLETS_TITLE),
                    when (wallets.size) {
                        0 -> t(StringKey.PROFILE_WALLETS_DETAIL)
                        1 -> t(StringKey.HOME_WALLET_ONE)
                        else -> t(StringKey.HOME_WALLET_MANY, wallets.size)
                    },
                    onWallets,
                )
                RowDivider()
                ProfileRow(
                    glyphIcon(V2Icons.repeat), t(StringKey.RECURRING_TITLE),
                    if (active > 0) t(StringKey.PROFILE_RECURRING_DETAIL, active) else t(StringKey.PROFILE_RECURRING_DETAIL_EMPTY),
                    onRecurring,
                )
            }
        }
        LandezaCard(Modifier.fillMaxWidth()) {
            // The negative colour passed as tint colours both the icon and the title. Because the
            // tint is non-null, the row also shows no chevron. A null detail makes it a
            // single-line row.
            ProfileRow(Icons.AutoMirrored.Outlined.Logout, t(StringKey.PROFILE_LOGOUT), null, onLogout, c.negative)
        }
    }
}

/**
 * A full-width tappable row with an icon circle, a title, an optional one-line detail and, in the
 * untinted case, a trailing chevron.
 */
@Composable
private fun ProfileRow(icon: ImageVector, title: String, detail: String?, onClick: () -> Unit, tint: Color? = null) {
    val c = LandezaColors.current
    // clickable comes before padding, so the whole padded row is the touch target and is announced
    // as a button.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A given tint overrides the default link colour of the icon.
        IconCircle(icon, tint ?: c.link)
        // The weighted column takes the leftover width, so long titles and details are cut with an
        // ellipsis while the icon and chevron keep their size.
        Column(Modifier.weight(1f)) {
            Text(title, style = LandezaType.titleSm, color = tint ?: MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (detail != null) Text(detail, style = LandezaType.bodySm, color = c.textDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The chevron appears only on untinted rows, so any tinted row, like logout, ends without
        // one.
        if (tint == null) V2Icon(V2Icons.chevronRight, c.textDim, 18.dp)
    }
}
