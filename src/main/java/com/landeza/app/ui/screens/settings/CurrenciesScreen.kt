/*
 * Shows the principal currency, then the other currencies with their rates and wallet counts, plus
 * a sheet for adding currencies from the catalogue. The list comes from the currency repository's
 * flow and is refreshed once on entry; principal is read from the repository as a code. Adding and
 * removing each go through a task object. Adding runs on the screen's scope straight from the
 * sheet; removing runs on the app scope after a confirm dialog. Only a currency with zero wallets
 * gets a remove button.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Currencies
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.UserCurrency
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.LandezaCard
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.SheetBox
import com.landeza.app.ui.components.SheetInput
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch

/**
 * Monedas: la principal, las demás con su tasa y cuántas cuentas las usan, agregar desde el
 * catálogo y quitar (solo una moneda que ninguna cuenta usa).
 */
@Composable
fun CurrenciesScreen(onBack: () -> Unit) {
    val t = rememberStrings()
    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    val repo = AppContainer.currencyRepository
    // Every currency the user holds, principal included; the rows below filter the principal out.
    val list by repo.currencies.collectAsStateWithLifecycle()
    // Whether the add sheet is open; query filters the sheet's list.
    val adding = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }

    // A failed refresh is dropped, and the screen keeps the current list.
    LaunchedEffect(Unit) { runCatching { repo.refresh() } }

    val principal = repo.principal
    val others = list.filter { !it.isPrincipal }

    SettingsPage(t(StringKey.CUR_TITLE), onBack) {
        SettingsSection(t(StringKey.CUR_PRINCIPAL)) {
            // The principal row never has a remove button. The detected tag appears when the
            // principal equals the code Currencies.detected returns.
            CurrencyRow(
                principal,
                listOfNotNull(
                    t(StringKey.CUR_PRINCIPAL_BADGE),
                    if (principal == Currencies.detected()) t(StringKey.CUR_DETECTED) else null,
                ).joinToString(" · "),
                null,
            )
        }
        SettingsSection(t(StringKey.CUR_OTHERS)) {
            if (others.isEmpty()) {
                // Shown when no currency other than the principal is held.
                Text(t(StringKey.CUR_ONLY_PRINCIPAL), Modifier.padding(16.dp), style = LandezaType.bodySm, color = c.textDim)
            }
            // Dividers go only between rows, never before the first.
            others.forEachIndexed { i, cur ->
                if (i > 0) RowDivider()
                // Wallet text for zero, one or many. The detail then reads "1 <code> = " plus the
                // rate formatted in the principal currency, so a rate of 20.0 shows one unit worth
                // 20 of the principal.
                val wallets = when (cur.wallets) {
                    0 -> t(StringKey.CUR_NO_WALLETS)
                    1 -> t(StringKey.CUR_WALLET_ONE)
                    else -> t(StringKey.CUR_WALLET_MANY, cur.wallets)
                }
                // A currency still used by a wallet can't be removed: only its wallet count shows.
                CurrencyRow(
                    cur.code,
                    "1 ${cur.code} = ${formatMoney(cur.rate, principal)} · $wallets",
                    if (cur.wallets == 0) ({ askRemoveCurrency(cur) }) else null,
                )
            }
        }
        // Clears the last search each time the sheet opens.
        DashedNewRow(t(StringKey.CUR_ADD), onClick = { query.value = ""; adding.value = true })
        Text(t(StringKey.CUR_RATES_NOTE), style = LandezaType.caption, color = c.textDim)
    }

    // Recomputed on each composition while the sheet is open. It keeps catalogue codes not already
    // held and, when the trimmed query is not empty, matches the query against code or name
    // ignoring case. A blank query lists every code not held.
    if (adding.value) {
        val owned = list.map { it.code }.toSet()
        val q = query.value.trim()
        val choices = Currencies.codes.filter { code ->
            code !in owned && (q.isEmpty() || code.contains(q, ignoreCase = true) || Currencies.name(code).contains(q, ignoreCase = true))
        }
        LandezaDraftSheet(onDismiss = { adding.value = false }, title = t(StringKey.CUR_ADD)) {
            SheetBox(PaddingValues(14.dp)) {
                SheetInput(query.value, { query.value = it }, t(StringKey.CUR_ADD_HINT), LandezaType.body)
            }
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (code in choices) {
                    // Closes the sheet before the add runs. The new currency starts as
                    // non-principal with rate 1.0 and zero wallets, plus the catalogue's name,
                    // symbol and decimals.
                    StepChoiceRow("$code · ${Currencies.name(code)}", false, onClick = {
                        adding.value = false
                        val cur = UserCurrency(code, Currencies.name(code), Currencies.symbol(code), Currencies.decimals(code), false, 1.0, 0)
                        scope.launch { CurrencyAddTask(repo, cur).run() }
                    })
                }
            }
        }
    }
}

/**
 * Asks before removing. The remove task runs on the app scope, so it keeps going even if this
 * screen closes.
 */
private fun askRemoveCurrency(cur: UserCurrency) {
    Confirm.ask(
        ConfirmRequest(
            title = tr(StringKey.CUR_REMOVE_TITLE, Currencies.name(cur.code, cur.name)),
            lines = listOf(tr(StringKey.CUR_REMOVE_GONE), tr(StringKey.CUR_REMOVE_KEEP)),
            ack = tr(StringKey.CUR_REMOVE_ACK),
            confirmLabel = tr(StringKey.CUR_REMOVE),
            onConfirm = {
                AppContainer.appScope.launch { CurrencyRemoveTask(AppContainer.currencyRepository, cur).run() }
            },
        ),
    )
}

/** Code badge, name and detail; [onRemove] adds a remove button. */
@Composable
private fun CurrencyRow(code: String, detail: String, onRemove: (() -> Unit)?) {
    // The badge shows the catalogue symbol, not the code, kept to one line.
    val c = LandezaColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(Currencies.symbol(code), style = LandezaType.label, color = c.accentText, maxLines = 1)
        }
        Column(Modifier.weight(1f)) {
            Text("$code · ${Currencies.name(code)}", style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface)
            Text(detail, style = LandezaType.bodySm, color = c.textDim)
        }
        if (onRemove != null) {
            // Read only when the button exists; the same text serves as the click label and the
            // content description.
            val label = rememberStrings()(StringKey.CUR_REMOVE)
            // The 20 dp icon sits inside a 40 dp circular touch target; the 10 dp padding makes up
            // the difference.
            V2Icon(
                V2Icons.close, c.negative, 20.dp,
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .clickable(role = Role.Button, onClickLabel = label, onClick = onRemove)
                    .semantics { contentDescription = label }
                    .padding(10.dp),
            )
        }
    }
}
