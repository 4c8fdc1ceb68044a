/*
 * Renders the accounts screen and its add/edit sheet. WalletsScreen collects wallets and
 * currencies from repositories held by AppContainer and adds each wallet's principalBalance into a
 * total. It then lays out a top bar, a total card and a list card. Tapping "+" or a row fills a
 * WalletDraft state; while that state is non-null a draft sheet shows, and a second state,
 * choosing, switches the sheet between its main step and the type or currency pickers. Saving runs
 * saveWalletDraft on a remembered coroutine scope, while deleting goes through askDeleteWallet,
 * which asks Confirm and then launches deleteWallet on AppContainer.appScope. WalletMark draws the
 * rounded icon reused in rows, pickers and the name field.
 */
package com.landeza.app.ui.screens.wallets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Currencies
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.WalletKind
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.FieldNote
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.SheetPageHeader
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepDivider
import com.landeza.app.ui.components.StepNote
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.ctaBrush
import com.landeza.app.ui.tour.tourTarget
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch
import kotlin.math.round

/** Icono de la cuenta: squircle con el glifo del tipo en color de acento. */
@Composable
fun WalletMark(
    kind: WalletKind,
    box: Dp,
) {
    // Only accentText is taken from this palette; the tile background comes from the Material
    // color scheme.
    val c = LandezaColors.current
    // Corner radius and glyph size scale with box: at 40.dp the radius is 11.2.dp and the glyph
    // 19.2.dp; at 32.dp they are 8.96.dp and 15.36.dp.
    Box(
        Modifier
            .size(box)
            .clip(RoundedCornerShape(box * 0.28f))
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph comes from the kind, so the same kind draws the same mark in the list, the
        // type picker and the name field.
        V2Icon(kind.glyph, c.accentText, box * 0.48f)
    }
}

/**
 * Pantalla Cuentas: barra superior con volver + título + "+",
 * tarjeta-total (suma en la moneda principal + nota de conversión) y tarjeta-lista
 * con filas [icono · nombre · participación · saldo · ≈principal (solo si la cuenta
 * es de otra moneda)]. "+" y cada fila abren la hoja de alta/edición de cuenta.
 */
@Composable
fun WalletsScreen(onBack: () -> Unit) {
    // Both flows are collected with lifecycle awareness, so the list and the currency picker
    // recompose whenever the repositories emit.
    val wallets by AppContainer.walletRepository.wallets.collectAsStateWithLifecycle()
    val currencies by AppContainer.currencyRepository.currencies.collectAsStateWithLifecycle()
    val c = LandezaColors.current
    val scope = rememberCoroutineScope()
    // Borrador de la hoja "Nueva cuenta"; id != null = edición de esa cuenta.
    val draft = remember { mutableStateOf<WalletDraft?>(null) }
    // Any value other than "type" or "currency", including null, falls to the main step in the
    // sheet's when.
    val choosing = remember { mutableStateOf<String?>(null) } // "type" | "currency"
    // principal is the currency code used for the total, the ≈ lines, the total label and the
    // default of a new draft.
    val principal = AppContainer.currencyRepository.principal

    // Refresco silencioso al entrar: los errores se ignoran.
    LaunchedEffect(Unit) { runCatching { AppContainer.walletRepository.refresh() } }

    // Balances are already converted to the principal currency, so mixed currencies add up: 100
    // and 50 give 150. An empty list gives 0.
    val total = wallets.sumOf { it.principalBalance }

    // The scrolling body below takes weight(1f), so the top bar keeps its natural height and the
    // list gets the rest.
    Column(Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background)) {
        // Barra superior: volver + título + "+".
        Row(
            Modifier.padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48.dp circle makes the touch target; the semantics label repeats the click label
            // so screen readers announce the button.
            Box(
                Modifier.size(48.dp).clip(CircleShape)
                    .clickable(role = Role.Button, onClickLabel = tr(StringKey.COMMON_BACK), onClick = onBack)
                    .semantics { contentDescription = tr(StringKey.COMMON_BACK) },
                contentAlignment = Alignment.Center,
            ) {
                // The icon uses onBackground so it matches the title drawn next to it on the
                // canvas.
                V2Icon(V2Icons.back, MaterialTheme.colorScheme.onBackground, 24.dp)
            }
            // weight(1f) gives the title all free width, pushing the "+" button to the end; long
            // titles ellipsize on one line.
            Text(
                tr(StringKey.WALLET_TITLE),
                modifier = Modifier.weight(1f)
                    .padding(start = 4.dp)
                    .semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = LandezaType.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Botón +: círculo con el degradado de acción y glifo blanco.
            val newLabel = tr(StringKey.WALLET_NEW)
            // The outer 48.dp box is the touch and tour target "wal.add", while the inner 40.dp
            // circle is what is seen. A new draft has a null id, an empty name, CASH, the
            // principal currency and auto = true, so the kind follows guesses from the typed name.
            Box(
                Modifier.size(48.dp).tourTarget("wal.add", 24.dp).clip(CircleShape)
                    .clickable(role = Role.Button) {
                        draft.value = WalletDraft(id = null, name = "", kind = WalletKind.CASH,
                            amount = "", currency = principal, auto = true)
                    }
                    .semantics { contentDescription = newLabel },
                contentAlignment = Alignment.Center,
            ) {
                // The gradient circle is clipped inside the larger clickable box, so the ripple
                // covers the full 48.dp.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(ctaBrush()),
                    contentAlignment = Alignment.Center,
                ) {
                    V2Icon(V2Icons.plus, Color.White, 20.dp, strokeWidth = 2.2f)
                }
            }
        }
        // Padding is applied after verticalScroll, so it scrolls with the content instead of
        // staying fixed.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val cardShape = RoundedCornerShape(16.dp)
            // Cargando SOLO sin datos en caché.
            if (wallets.isEmpty() && !AppContainer.dataLoaded.collectAsStateWithLifecycle().value) LandezaSkeletonRows(3)
            // With wallets present both cards are drawn; otherwise the empty message shows.
            if (wallets.isNotEmpty()) {
                // Tarjeta-total.
                Column(
                    Modifier.landezaRise(0).tourTarget("wal.total", 16.dp).fillMaxWidth().clip(cardShape).background(MaterialTheme.colorScheme.surface)
                        .cardAurora()
                        .border(1.dp, MaterialTheme.colorScheme.outline, cardShape).padding(16.dp),
                ) {
                    // The label text receives the principal code, then is uppercased for the
                    // overline style.
                    Text(
                        tr(StringKey.WALLET_TOTAL_LABEL, principal).uppercase(),
                        color = c.textDim, style = LandezaType.overline,
                        maxLines = 1, softWrap = false,
                    )
                    // autoSize steps the font down from 36.sp to 22.sp so a long total stays on
                    // one unwrapped line.
                    Text(
                        formatMoney(total, principal),
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = LandezaType.display,
                        maxLines = 1,
                        softWrap = false,
                        autoSize = TextAutoSize.StepBased(minFontSize = 22.sp, maxFontSize = 36.sp),
                    )
                    // Nota de conversión solo si hay alguna cuenta en otra divisa.
                    if (wallets.any { it.currency != principal }) {
                        Text(
                            tr(StringKey.WALLET_TOTAL_NOTE),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = LandezaType.bodySm,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                // Tarjeta-lista: una fila por cuenta, separadas por divisores.
                Column(
                    Modifier.landezaRise(1).fillMaxWidth().clip(cardShape).background(MaterialTheme.colorScheme.surface)
                        .cardAurora()
                        .border(1.dp, MaterialTheme.colorScheme.outline, cardShape),
                ) {
                    // The index is used only to tag the first row for the tour and to place
                    // dividers between rows.
                    wallets.forEachIndexed { index, wallet ->
                        val kind = WalletKind.of(wallet.type)
                        // share is the rounded percentage of the total: 30 of 120 gives 25, and 1
                        // of 3 gives round(33.33) = 33, so shares need not add to 100. When the
                        // total is zero or negative every share is 0, which avoids dividing by
                        // zero.
                        val share = if (total > 0) round(wallet.principalBalance / total * 100).toInt() else 0
                        // ≈ muestra el saldo en la moneda principal.
                        // Subtítulo = participación · tipo · moneda.
                        val sub = "${tr(StringKey.WALLET_SHARE, share)} · " +
                            "${kind.label} · ${wallet.currency}"
                        // amount uses currentBalance in the wallet's own currency, while eq uses
                        // principalBalance in the principal currency.
                        val amount = formatMoney(wallet.currentBalance, wallet.currency)
                        // eq stays null for principal-currency wallets, so listOfNotNull drops it
                        // from the description and the second amount line is not drawn.
                        val eq = if (wallet.currency != principal) {
                            "≈ ${formatMoney(wallet.principalBalance, principal)}"
                        } else null
                        // heightIn(min = 64.dp) keeps a row a comfortable touch target even with
                        // short text.
                        Row(
                            // La primera fila es objetivo del tour.
                            (if (index == 0) Modifier.tourTarget("wal.card", 16.dp) else Modifier)
                                .fillMaxWidth().heightIn(min = 64.dp)
                                .clickable(role = Role.Button, onClickLabel = tr(StringKey.WALLET_EDIT)) {
                                    // Editing seeds the draft from the wallet with its balance
                                    // turned to text by AmountPad.numStr; auto = false keeps
                                    // renaming from changing the stored kind.
                                    draft.value = WalletDraft(
                                        id = wallet.id, name = wallet.name, kind = kind,
                                        amount = AmountPad.numStr(wallet.currentBalance),
                                        currency = wallet.currency,
                                        auto = false,
                                    )
                                }
                                .semantics(mergeDescendants = true) {
                                    // mergeDescendants makes the row one accessibility node that
                                    // reads name, subtitle, amount and ≈ amount joined by commas.
                                    contentDescription = listOfNotNull(
                                        wallet.name, sub, amount, eq,
                                    ).joinToString(", ")
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The 40.dp mark gives a corner radius of 11.2.dp.
                            WalletMark(kind, 40.dp)
                            // The name column takes the remaining width and ellipsizes, while the
                            // amount column keeps its full width because its texts do not wrap.
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                // Nombre y subtítulo en una línea con elipsis.
                                Text(
                                    wallet.name,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = LandezaType.titleSm,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    sub,
                                    color = c.textDim,
                                    style = LandezaType.bodySm,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Amounts align to the end so the ≈ line sits right-aligned under the
                            // balance.
                            Column(Modifier.padding(start = 12.dp), horizontalAlignment = Alignment.End) {
                                Text(
                                    amount,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = LandezaType.amount,
                                    maxLines = 1,
                                    softWrap = false,
                                )
                                // The ≈ line uses tabular figures so its digits line up from row
                                // to row.
                                if (eq != null) {
                                    Text(
                                        eq,
                                        color = c.textDim,
                                        style = LandezaType.caption.copy(
                                            fontFeatureSettings = "tnum",
                                        ),
                                        maxLines = 1,
                                        softWrap = false,
                                    )
                                }
                            }
                            // The chevron marks the row as opening the edit sheet.
                            V2Icon(
                                V2Icons.chevronRight, c.textDim, 18.dp,
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                        // Dividers go only between rows: with three wallets, after indices 0 and
                        // 1.
                        if (index < wallets.lastIndex) {
                            HorizontalDivider(
                                Modifier.padding(horizontal = 16.dp),
                                thickness = 1.dp,
                                color = c.dividerSubtle,
                            )
                        }
                    }
                }
            } else {
                // This branch also runs while data is still loading and the list is empty.
                Text(
                    tr(StringKey.WALLET_EMPTY),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                    color = c.textDim,
                    textAlign = TextAlign.Center,
                    style = LandezaType.bodySm,
                )
            }
        }
    }

    // d is the draft for this composition; every edit writes a copy back into draft, which
    // recomposes the sheet with the new values.
    draft.value?.let { d ->
        val codes = currencies.map { r -> r.code }.ifEmpty { listOf(principal) }
        // Dismissing clears both states, so the next open starts at the main step. Picker pages
        // pass a null title because SheetPageHeader draws their own heading and back button.
        LandezaDraftSheet(
            onDismiss = { draft.value = null; choosing.value = null },
            title = if (choosing.value != null) null
                    else tr(if (d.id != null) StringKey.WALLET_EDIT else StringKey.WALLET_NEW),
        ) {
            // Pickers replace the main step inside the same sheet instead of opening a new one.
            when (choosing.value) {
                "type" -> {
                    SheetPageHeader(tr(StringKey.WALLET_TYPE),
                        onBack = { choosing.value = null })
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (k in WalletKind.entries) {
                            // Picking a kind by hand sets auto to false, so later name edits no
                            // longer override it.
                            StepChoiceRow(k.label, d.kind == k,
                                onClick = {
                                    draft.value = d.copy(kind = k, auto = false)
                                    choosing.value = null
                                },
                                leading = { WalletMark(k, 32.dp) })
                        }
                    }
                }
                "currency" -> {
                    SheetPageHeader(tr(StringKey.WALLET_CURRENCY),
                        onBack = { choosing.value = null })
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each row shows the code and Currencies.name for it; choosing one leaves
                        // auto unchanged and returns to the main step.
                        for (code in codes) StepChoiceRow(
                            "$code · ${Currencies.name(code)}", d.currency == code,
                            onClick = {
                                draft.value = d.copy(currency = code)
                                choosing.value = null
                            },
                        )
                    }
                    // The hint is filled with the selected currency's name in lowercase.
                    FieldNote(
                        tr(StringKey.WALLET_CURRENCY_HINT, Currencies.name(d.currency).lowercase()),
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
                else -> {
                    // Paso principal: nombre (el tipo se adivina del nombre mientras
                    // `auto`), tipo, divisa y saldo inicial (estos dos solo en alta).
                    val existing = d.id?.let { id -> wallets.find { it.id == id } }
                    // existing is null for new drafts and also when the edited id is no longer in
                    // the list; in both cases the currency row and balance field show as for a new
                    // wallet.
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Column {
                            // While auto is true each keystroke re-guesses the kind; if the guess
                            // is null the previous kind stays.
                            NameField(
                                label = tr(StringKey.PLAN_NAME),
                                value = d.name,
                                onValueChange = { v ->
                                    val nk = if (d.auto) (WalletKind.guess(v) ?: d.kind) else d.kind
                                    draft.value = d.copy(name = v, kind = nk)
                                },
                                placeholder = tr(StringKey.WALLET_NAME_PH),
                                leading = { WalletMark(d.kind, 44.dp) },
                            )
                            // La nota refleja si el tipo se está adivinando del nombre.
                            val guessing = d.auto && WalletKind.guess(d.name) != null
                            // The note switches to the guessing text only while auto is on and the
                            // current name yields a guess.
                            FieldNote(
                                tr(if (guessing) StringKey.WALLET_TYPE_GUESS
                                   else StringKey.WALLET_TYPE_HINT),
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                        // Tapping the type row opens the type picker by setting choosing to
                        // "type".
                        StepOptionGroup {
                            StepOptionRow(d.kind.glyph, tr(StringKey.WALLET_TYPE),
                                d.kind.label, onClick = { choosing.value = "type" })
                            // Currency can be picked only for a new wallet; edits keep the stored
                            // currency.
                            if (existing == null) {
                                StepDivider()
                                StepOptionRow(V2Icons.wallet, tr(StringKey.WALLET_CURRENCY),
                                    d.currency, onClick = { choosing.value = "currency" })
                            }
                        }
                        // When editing, a note shows the current balance in place of the amount
                        // field, so the balance is not edited here.
                        if (existing != null) {
                            StepNote(tr(StringKey.WALLET_EDIT_NOTE,
                                formatMoney(existing.currentBalance, existing.currency)))
                        } else {
                            // The amount stays as raw text in the draft; it is not parsed on this
                            // screen.
                            AmountHeroField(
                                label = tr(StringKey.WALLET_BALANCE),
                                value = d.amount,
                                onValueChange = { nv -> draft.value = d.copy(amount = nv) },
                                currency = d.currency,
                                placeholder = tr(StringKey.WALLET_INITIAL),
                            )
                        }
                        Column {
                            // The button is enabled only for a non-blank name, and the click
                            // checks again against the repository's current value: a blank name,
                            // or for a new wallet a name matching any wallet ignoring case,
                            // returns without saving and the sheet stays open. Edits skip the name
                            // check.
                            DraftSheetPrimaryButton(tr(StringKey.COMMON_SAVE),
                                enabled = d.name.isNotBlank(),
                                onClick = {
                                    scope.launch {
                                        // This reads the StateFlow's value at click time rather
                                        // than the collected wallets captured at composition.
                                        val all = AppContainer.walletRepository.wallets.value
                                        if (d.name.isBlank()
                                            || (d.id == null && all.any { it.name.equals(d.name, ignoreCase = true) })) return@launch
                                        // Creates, or edits the name and kind; the sheet closes
                                        // only when the save succeeds.
                                        saveWalletDraft(d, draft)
                                    }
                                })
                            // The delete button appears only when editing.
                            if (d.id != null) {
                                // The full list size is passed so askDeleteWallet can refuse to
                                // delete the last wallet; onDone closes the sheet.
                                StepDeleteButton(tr(StringKey.WALLET_DELETE), onClick = {
                                    val w = wallets.first { x -> x.id == d.id }
                                    askDeleteWallet(w, wallets.size) { draft.value = null }
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Pide confirmación para borrar una cuenta; la última cuenta no se puede borrar. */
private fun askDeleteWallet(w: Wallet, count: Int, onDone: () -> Unit) {
    // With one wallet or fewer, only a snackbar shows and no confirmation is asked, so at least
    // one wallet is kept.
    if (count <= 1) { Snack.show(tr(StringKey.WALLET_LAST)); return }
    // n chooses the movement text: 1 uses the singular key, while 0 and anything above 1 use the
    // plural key.
    val n = w.movements
    // On confirm the sheet closes first, then deleteWallet runs on AppContainer.appScope rather
    // than the screen's remembered scope, which is cancelled when WalletsScreen leaves
    // composition.
    Confirm.ask(
        ConfirmRequest(
            title = tr(StringKey.WALLET_DELETE_TITLE, w.name),
            lines = listOf(
                tr(StringKey.WALLET_DELETE_BALANCE, formatMoney(w.currentBalance, w.currency)),
                tr(if (n == 1) StringKey.WALLET_DELETE_ONE else StringKey.WALLET_DELETE_MANY, n),
                tr(StringKey.WALLET_DELETE_TOTAL),
            ),
            ack = tr(StringKey.WALLET_DELETE_ACK, n),
            confirmLabel = tr(StringKey.WALLET_DELETE),
            onConfirm = {
                onDone()
                AppContainer.appScope.launch { deleteWallet(w) }
            },
        ),
    )
}
