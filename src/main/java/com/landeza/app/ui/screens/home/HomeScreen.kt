/*
 * Renders the home dashboard from state flows that are read through AppContainer's repositories.
 * Local functions turn the transactions, series and wallets into month totals and a date-sorted
 * list of what falls due in the next week, and a vertically scrolling column draws each section
 * from those values. On entry a silent transaction refresh runs; if it fails, syncFailed shows a
 * retry card that reloads everything. Three remembered flags hold the view state: syncFailed,
 * revealed (which unmasks amounts when the blur preference is on) and showInbox (which opens
 * NotificationsSheet, a sheet that collects the notification repository itself).
 */
package com.landeza.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.NotificationTone
import com.landeza.app.data.model.TransactionKind
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.AlertTarget
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.WalletKind
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.IconCircle
import com.landeza.app.ui.components.LandezaCard
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.LandezaProgressBar
import com.landeza.app.ui.components.TransactionRow
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.glyphIcon
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.screens.profile.InitialsAvatar
import com.landeza.app.ui.screens.wallets.WalletMark
import com.landeza.app.ui.shortDateLabel
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.theme.heroSurface
import com.landeza.app.ui.tour.tourTarget
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.launch

/** A scheduled item of the next seven days: a series occurrence or a planned movement. */
private class Upcoming(val title: String, val date: String, val amount: Double, val currency: String, val series: Boolean)

/**
 * Inicio: saludo, saldo total, cuentas, alertas, el mes frente al anterior, presupuestos,
 * próximos 7 días y movimientos recientes, con la bandeja de notificaciones tras la campana.
 */
@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit,
    onSeeAllMovements: () -> Unit,
    onMovementClick: (String) -> Unit,
    onUpcomingClick: () -> Unit,
    onSeeAllUpcoming: () -> Unit,
    onOpenWallets: () -> Unit,
    onNavigate: (AlertTarget) -> Unit,
) {
    val t = rememberStrings()
    val lang = rememberAppLanguage()
    val c = LandezaColors.current
    val onSurface = MaterialTheme.colorScheme.onSurface
    val scope = rememberCoroutineScope()
    /**
     * collectAsStateWithLifecycle gathers each flow only while the lifecycle is at least STARTED,
     * and any new emission recomposes the screen with fresh values.
     */
    val user by AppContainer.authRepository.currentUser.collectAsStateWithLifecycle()
    val wallets by AppContainer.walletRepository.wallets.collectAsStateWithLifecycle()
    val txs by AppContainer.transactionRepository.transactions.collectAsStateWithLifecycle()
    val budgets by AppContainer.budgetRepository.budgetProgress.collectAsStateWithLifecycle()
    val series by AppContainer.recurringSeriesRepository.series.collectAsStateWithLifecycle()
    val alerts by AppContainer.alertRepository.alerts.collectAsStateWithLifecycle()
    val unread by AppContainer.notificationRepository.unreadCount.collectAsStateWithLifecycle()
    // Read so a change of principal currency or rates recomposes the totals.
    val currencies by AppContainer.currencyRepository.currencies.collectAsStateWithLifecycle()
    /**
     * The let returns currencyRepository.principal unchanged and uses currencies only to create
     * the dependency described above.
     */
    val principal = currencies.let { AppContainer.currencyRepository.principal }
    /**
     * These flags are held by remember, so leaving composition resets them: amounts become masked
     * again and any sync error is forgotten.
     */
    var syncFailed by remember { mutableStateOf(false) }
    var revealed by remember { mutableStateOf(false) }
    var showInbox by remember { mutableStateOf(false) }

    // Refresco silencioso de movimientos al entrar; "Reintentar" recarga todo tras un fallo.
    suspend fun sync(all: Boolean) {
        // Any throw from refresh sets syncFailed to true, and a success clears an earlier failure,
        // which removes the retry card.
        syncFailed = runCatching { AppContainer.transactionRepository.refresh() }.isFailure
        // The full user-data reload runs only on a retry (all = true), and only once the
        // transaction refresh has succeeded.
        if (all && !syncFailed) AppContainer.refreshUserData()
    }
    /**
     * The Unit key makes this run once each time the screen enters composition, not on every
     * recomposition.
     */
    LaunchedEffect(Unit) { sync(false) }

    /**
     * blur holds only when the preference is explicitly true; a null user or null preferences
     * count as not blurred.
     */
    val blur = user?.preferences?.blurBalance == true
    /**
     * Amounts are hidden while blur is on and the user has not tapped the balance card; a second
     * tap on the card hides them again.
     */
    val hidden = blur && !revealed
    /**
     * Dates are compared as ISO yyyy-MM-dd strings, so string order matches calendar order; soon
     * is seven days ahead and may fall in the next month or year.
     */
    val today = LocalDate.now()
    val todayIso = today.toString()
    val soon = today.plusDays(7).toString()
    /**
     * Returns the principal currency when the id is null or matches no wallet.
     */
    fun walletCurrency(id: String?) = wallets.firstOrNull { it.id == id }?.currency ?: principal
    // Loans, repayments and goal contributions move money without being income or spending.
    fun monthTotal(month: String, type: TransactionType) = txs.filter {
        // month is a yyyy-MM prefix. Amounts are summed as absolute values converted into
        // principal, so signed expenses still add up; for example, -40 at a rate of 0.5
        // contributes 20.
        it.status == TransactionStatus.RECORDED && it.kind == TransactionKind.NORMAL && it.type == type && it.date.startsWith(month)
    }.sumOf { abs(it.amount) * AppContainer.currencyRepository.rate(it.currency, principal) }
    /**
     * take(7) keeps the yyyy-MM part of the ISO date.
     */
    val thisMonth = todayIso.take(7)
    /**
     * minusMonths handles the year boundary, so January compares against December of the previous
     * year.
     */
    val lastMonth = today.minusMonths(1).toString().take(7)
    /**
     * There is no lower date bound, so overdue series occurrences and overdue planned movements
     * stay in the list. A planned movement is dropped when some series already lists it as the
     * next occurrence on that same date, so one item is not shown twice. sortedBy is stable, so on
     * a shared date the series items stay ahead of the planned ones.
     */
    val upcoming = (series.filter { it.active && it.nextOccurrenceDate <= soon }.map {
        Upcoming(it.name, it.nextOccurrenceDate, abs(it.amount), walletCurrency(it.walletId), true)
    } + txs.filter { tx ->
        tx.status == TransactionStatus.PLANNED && tx.date.isNotEmpty() && tx.date <= soon &&
            series.none { it.id == tx.recurringSeriesId && it.nextOccurrenceDate == tx.date }
    }.map {
        // A blank description falls back to the category's name.
        Upcoming(it.description.ifBlank { AppContainer.categoryRepository.name(it.category) }, it.date, abs(it.amount), it.currency, false)
    }).sortedBy { it.date }

    /**
     * The top bar stays fixed, and the weighted column below takes the remaining height and
     * scrolls.
     */
    Column(Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background)) {
        // Barra superior: avatar → perfil, saludo y campana con los no leídos.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip is applied before clickable so the touch feedback is confined to the circle.
            InitialsAvatar(
                user?.avatarInitials.orEmpty(), 40.dp,
                Modifier.clip(CircleShape).clickable(role = Role.Button, onClick = onOpenProfile)
                    .semantics { contentDescription = t(StringKey.TITLE_PROFILE) },
            )
            // The greeting uses morning for hours 0–11, afternoon for 12–18 and evening for 19–23,
            // by the device clock.
            val hour = LocalTime.now().hour
            val greeting = t(
                when {
                    hour < 12 -> StringKey.HOME_GREETING_MORNING
                    hour < 19 -> StringKey.HOME_GREETING_AFTERNOON
                    else -> StringKey.HOME_GREETING_EVENING
                },
            )
            // The first name is everything before the first space of the trimmed name, or the
            // whole name when it has no space. A null user or name gives an empty string, and then
            // the greeting appears alone.
            val firstName = user?.name?.trim()?.substringBefore(' ').orEmpty()
            Text(
                if (firstName.isEmpty()) greeting else "$greeting, $firstName",
                Modifier.weight(1f).padding(start = 12.dp).semantics { heading() },
                style = LandezaType.title, color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = { showInbox = true }) {
                // The badge appears only when there is at least one unread item, and it shows the
                // raw count.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(Icons.Outlined.Notifications, t(StringKey.SETTINGS_NOTIFICATIONS), tint = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        // weight comes before verticalScroll so that the scroll viewport is limited to the height
        // left under the bar.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error card appears only after a failed sync. Retry runs in the screen's
            // coroutine scope and reloads all user data on success.
            if (syncFailed) {
                LandezaCard(borderColor = c.negativeBorder) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(t(StringKey.HOME_SYNC_ERROR), Modifier.weight(1f), style = LandezaType.bodySm, color = onSurface)
                        TextButton(onClick = { scope.launch { sync(true) } }) { Text(t(StringKey.COMMON_RETRY), color = c.link) }
                    }
                }
            }
            // Saldo total en la moneda principal; con "ocultar saldos" se revela con un toque.
            val heroShape = RoundedCornerShape(20.dp)
            // The card is clickable only when blur is on, and its accessibility label names the
            // next action: show while hidden, hide while revealed.
            Column(
                Modifier.tourTarget("welcome.balance", 20.dp).fillMaxWidth().heroSurface(heroShape)
                    .then(
                        if (blur) Modifier.clickable(
                            role = Role.Button,
                            onClickLabel = t(if (hidden) StringKey.HOME_SHOW_AMOUNTS else StringKey.HOME_HIDE_AMOUNTS),
                        ) { revealed = !revealed } else Modifier,
                    )
                    .padding(20.dp),
            ) {
                Text(t(StringKey.HOME_BALANCE).uppercase(), style = LandezaType.overline, color = Color.White.copy(alpha = 0.75f))
                // The total sums each wallet's principalBalance and formats it in principal, which
                // is not the same as the per-wallet currentBalance shown below.
                Text(
                    if (hidden) t(StringKey.AMOUNT_HIDDEN) else formatMoney(wallets.sumOf { it.principalBalance }, principal),
                    Modifier.padding(top = 4.dp), style = LandezaType.display, color = Color.White, maxLines = 1,
                )
                // The tap hint appears only while amounts are masked.
                if (hidden) Text(t(StringKey.HOME_BALANCE_TAP_TO_REVEAL), style = LandezaType.bodySm, color = Color.White.copy(alpha = 0.75f))
            }
            // Cuentas: tira horizontal; sin cuentas, invita a crear la primera.
            SectionHeader(
                t(StringKey.WALLETS_TITLE),
                if (wallets.isEmpty()) null else if (wallets.size == 1) t(StringKey.HOME_WALLET_ONE) else t(StringKey.HOME_WALLET_MANY, wallets.size),
                onOpenWallets,
            )
            // Both branches carry the "welcome.wallets" tour target, so that tour step has an
            // anchor with or without wallets.
            if (wallets.isEmpty()) {
                DashedNewRow(t(StringKey.HOME_ADD_FIRST_WALLET), onOpenWallets, Modifier.tourTarget("welcome.wallets", 16.dp))
            } else {
                Row(
                    Modifier.tourTarget("welcome.wallets", 16.dp).fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card has a fixed 160dp width inside the horizontal scroll and shows
                    // currentBalance in the wallet's own currency.
                    wallets.forEach { w ->
                        LandezaCard(Modifier.width(160.dp), onClick = onOpenWallets) {
                            Column(Modifier.padding(12.dp)) {
                                WalletMark(WalletKind.of(w.type), 32.dp)
                                Text(w.name, Modifier.padding(top = 8.dp), style = LandezaType.label, color = onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    if (hidden) t(StringKey.AMOUNT_HIDDEN) else formatMoney(w.currentBalance, w.currency),
                                    style = LandezaType.amount, color = onSurface, maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // Alertas: cada una abre su pantalla de origen.
            if (alerts.isNotEmpty()) {
                // The section and its tour target exist only when there are alerts; each card
                // navigates to the alert's own target.
                Column(Modifier.tourTarget("welcome.alerts", 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionHeader(t(StringKey.NOTIF_CHANNEL_ALERTS))
                    alerts.forEach { a ->
                        LandezaCard(Modifier.fillMaxWidth(), onClick = { onNavigate(a.target) }) {
                            Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // WARNING alerts use the warn glyph and every other tone uses
                                // alertCircle; toneTint picks the color.
                                IconCircle(glyphIcon(if (a.tone == NotificationTone.WARNING) V2Icons.warn else V2Icons.alertCircle), toneTint(a.tone))
                                Column(Modifier.weight(1f)) {
                                    Text(a.title, style = LandezaType.label, color = onSurface)
                                    Text(a.body, style = LandezaType.bodySm, color = c.textDim)
                                }
                                Text(t(StringKey.HOME_ALERT_REVIEW), style = LandezaType.label, color = c.link)
                            }
                        }
                    }
                }
            }
            // El mes: ingresos y gastos frente al mes anterior.
            SectionHeader(t(StringKey.HOME_THIS_MONTH))
            Row(Modifier.tourTarget("welcome.month", 16.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // upIsGood is true for income and false for expenses, so a rise is shown green for
                // income and red for spending.
                MonthStat(t(StringKey.HOME_MONTH_INCOME), monthTotal(thisMonth, TransactionType.INCOME), monthTotal(lastMonth, TransactionType.INCOME), true, principal, Modifier.weight(1f))
                MonthStat(t(StringKey.HOME_MONTH_EXPENSES), monthTotal(thisMonth, TransactionType.EXPENSE), monthTotal(lastMonth, TransactionType.EXPENSE), false, principal, Modifier.weight(1f))
            }
            // Presupuestos con su tono.
            SectionHeader(t(StringKey.TITLE_BUDGETS))
            // With no budgets a plain note appears; otherwise a single card lists all budgets and
            // opens PLANES_BUDGETS when tapped.
            if (budgets.isEmpty()) {
                Text(t(StringKey.HOME_BUDGETS_NONE), style = LandezaType.bodySm, color = c.textDim)
            } else {
                LandezaCard(Modifier.fillMaxWidth(), onClick = { onNavigate(AlertTarget.PLANES_BUDGETS) }) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        budgets.forEach { bp ->
                            val level = budgetTone(bp.percentage)
                            val tone = toneColor(level, c)
                            // At 100% or more the label is over; at 65–99% it is near; below 65%
                            // it is on track. For example, 95 is drawn in the negative color but
                            // labelled near.
                            val status = when {
                                bp.percentage >= 100 -> StringKey.BUDGET_STATUS_OVER
                                level != BudgetTone.POSITIVE -> StringKey.BUDGET_STATUS_NEAR
                                else -> StringKey.BUDGET_STATUS_ON_TRACK
                            }
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        bp.budget.name ?: AppContainer.categoryRepository.name(bp.budget.category),
                                        Modifier.weight(1f), style = LandezaType.label, color = onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // The status text and the percentage share the tone color.
                                    Text("${t(status)} · ${bp.percentage}%", style = LandezaType.label, color = tone, maxLines = 1)
                                }
                                // The raw percentage goes to the bar even when it is above 100.
                                LandezaProgressBar(bp.percentage, tone, Modifier.fillMaxWidth().padding(top = 6.dp))
                            }
                        }
                    }
                }
            }
            // Próximos 7 días: series activas y movimientos planeados.
            SectionHeader(t(StringKey.HOME_UPCOMING_7_DAYS), t(StringKey.HOME_UPCOMING_LINK), onSeeAllUpcoming)
            // With nothing due a plain note appears; otherwise at most three rows are shown,
            // followed by a count of the rest.
            if (upcoming.isEmpty()) {
                Text(t(StringKey.HOME_UPCOMING_EMPTY), style = LandezaType.bodySm, color = c.textDim)
            } else {
                LandezaCard(Modifier.fillMaxWidth()) {
                    Column {
                        upcoming.take(3).forEachIndexed { i, u ->
                            if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 1.dp, color = c.dividerSubtle)
                            // A date before today reads as overdue. For today, series and planned
                            // items use different wording. Later dates get a short date label.
                            val whenLabel = when {
                                u.date < todayIso -> t(StringKey.RECURRING_OVERDUE)
                                u.date == todayIso -> t(if (u.series) StringKey.HOME_UPCOMING_DUE_TODAY else StringKey.HOME_UPCOMING_TODAY)
                                else -> shortDateLabel(u.date, lang)
                            }
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = onUpcomingClick).padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IconCircle(glyphIcon(if (u.series) V2Icons.repeat else V2Icons.cal), c.link)
                                Column(Modifier.weight(1f)) {
                                    Text(u.title, style = LandezaType.label, color = onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Planned movements get a scheduled suffix, and any date
                                    // before today is drawn in the negative color.
                                    Text(
                                        if (u.series) whenLabel else "$whenLabel · ${t(StringKey.HOME_UPCOMING_SCHEDULED)}",
                                        style = LandezaType.caption, color = if (u.date < todayIso) c.negative else c.textDim,
                                    )
                                }
                                // Amounts are already absolute values, in the wallet or movement
                                // currency, with no conversion.
                                Text(formatMoney(u.amount, u.currency), style = LandezaType.amount, color = onSurface, maxLines = 1)
                            }
                        }
                        // The rest are counted: for example, 5 upcoming items show 3 rows and a
                        // link for 2 more.
                        if (upcoming.size > 3) {
                            Text(
                                t(StringKey.HOME_UPCOMING_MORE, upcoming.size - 3),
                                Modifier.fillMaxWidth().clickable(onClick = onSeeAllUpcoming).padding(16.dp),
                                style = LandezaType.label, color = c.link,
                            )
                        }
                    }
                }
            }
            // Movimientos recientes.
            SectionHeader(t(StringKey.HOME_RECENT_TXNS), t(StringKey.HOME_SEE_ALL), onSeeAllMovements)
            // This takes the first five recorded movements in the order the repository emits them;
            // nothing is sorted here.
            val recent = txs.filter { it.status == TransactionStatus.RECORDED }.take(5)
            // With no recorded movements the header stays but no card is drawn.
            if (recent.isNotEmpty()) {
                LandezaCard(Modifier.fillMaxWidth()) {
                    Column {
                        recent.forEachIndexed { i, tx ->
                            if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 1.dp, color = c.dividerSubtle)
                            // An unknown wallet gives null, and listOfNotNull drops it, so the
                            // subtitle is the date alone.
                            val wallet = wallets.firstOrNull { it.id == tx.walletId }?.name?.let { shortWallet(it) }
                            TransactionRow(tx, listOfNotNull(shortDateLabel(tx.date, lang), wallet).joinToString(" · ")) { onMovementClick(tx.id) }
                        }
                    }
                }
            }
        }
    }

    /**
     * The sheet sits outside the layout column and is shown while showInbox is set; dismissing it
     * clears the flag.
     */
    if (showInbox) NotificationsSheet { showInbox = false }
}

/**
 * toneTint is composable because it reads the LandezaColors composition local; each of the three
 * tones maps to one theme color.
 */
@Composable
private fun toneTint(tone: NotificationTone): Color = when (tone) {
    NotificationTone.WARNING -> LandezaColors.current.warning
    NotificationTone.SUCCESS -> LandezaColors.current.positive
    NotificationTone.INFO -> LandezaColors.current.link
}

/** Section title with an optional link on the right. */
@Composable
private fun SectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    // The top padding adds space above each section beyond the column's 12dp spacing, and the
    // title is marked as a heading for accessibility.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f).semantics { heading() }, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onBackground)
        // With no action text nothing is drawn on the right, and onAction is never used, even if a
        // handler was passed.
        if (action != null) {
            Text(
                action,
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onAction).padding(horizontal = 8.dp, vertical = 4.dp),
                style = LandezaType.label, color = LandezaColors.current.link,
            )
        }
    }
}

/** This month's total with its change against last month, green when the change is favourable. */
@Composable
private fun MonthStat(label: String, amount: Double, previous: Double, upIsGood: Boolean, currency: String, modifier: Modifier) {
    val t = rememberStrings()
    val c = LandezaColors.current
    LandezaCard(modifier) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(label, style = LandezaType.caption, color = c.textDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(formatMoney(amount, currency), style = LandezaType.amount, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            // diff compares amounts already converted into the same principal currency.
            val diff = amount - previous
            // Differences under half a cent are treated as no change, and no comparison line is
            // shown.
            if (abs(diff) >= 0.005) {
                // The change counts as good when its direction matches upIsGood. For example,
                // expenses of 300 against 250 give a diff of 50 with upIsGood false, so the line
                // reads more and is drawn in the negative color.
                val good = (diff > 0) == upIsGood
                Text(
                    t(if (diff > 0) StringKey.HOME_STAT_MORE else StringKey.HOME_STAT_LESS, formatMoney(abs(diff), currency)) +
                        " " + t(StringKey.HOME_VS),
                    style = LandezaType.caption, color = if (good) c.positive else c.negative,
                )
            }
        }
    }
}

/** In-app inbox: unread count, "mark all read" and the list, newest first. */
@Composable
private fun NotificationsSheet(onDismiss: () -> Unit) {
    // The sheet collects notifications and the unread count directly, independent of HomeScreen's
    // own unread badge.
    val t = rememberStrings()
    val lang = rememberAppLanguage()
    val c = LandezaColors.current
    val repo = AppContainer.notificationRepository
    val items by repo.notifications.collectAsStateWithLifecycle()
    val unread by repo.unreadCount.collectAsStateWithLifecycle()
    // The summary is all caught up at 0 unread, a singular phrase at 1, and a count phrase above
    // 1.
    val summary = when (unread) {
        0 -> t(StringKey.NOTIF_ALL_CAUGHT_UP)
        1 -> t(StringKey.NOTIF_UNREAD_ONE)
        else -> t(StringKey.NOTIF_UNREAD_SUFFIX, unread)
    }
    LandezaDraftSheet(onDismiss = onDismiss, title = t(StringKey.SETTINGS_NOTIFICATIONS), subtitle = AnnotatedString(summary)) {
        // Mark all read appears only while something is unread; the list recomposes from the
        // repository's flows after the call.
        if (unread > 0) TextButton(onClick = { repo.markAllRead() }) { Text(t(StringKey.NOTIF_MARK_ALL_READ), color = c.link) }
        // The empty note is shown alone because the forEach below draws nothing for an empty list.
        if (items.isEmpty()) {
            Text(t(StringKey.NOTIF_EMPTY), Modifier.padding(vertical = 16.dp), style = LandezaType.bodySm, color = c.textDim)
        }
        items.forEach { n ->
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Read items keep a transparent dot, so titles stay aligned with the unread ones.
                Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(if (n.read) Color.Transparent else toneTint(n.tone)))
                Column(Modifier.weight(1f)) {
                    Text(n.title, style = LandezaType.label, color = MaterialTheme.colorScheme.onSurface)
                    Text(n.message, style = LandezaType.bodySm, color = c.textDim)
                }
                // createdAt is epoch milliseconds. It is converted to a local date in the device's
                // time zone, then to an ISO string, because shortDateLabel takes that form.
                Text(
                    shortDateLabel(Instant.ofEpochMilli(n.createdAt).atZone(ZoneId.systemDefault()).toLocalDate().toString(), lang),
                    style = LandezaType.caption, color = c.textDim,
                )
            }
        }
    }
}
