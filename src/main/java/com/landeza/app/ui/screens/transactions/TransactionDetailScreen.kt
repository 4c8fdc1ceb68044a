/*
 * Shows one transaction, found by id in the repository's live list, with wallet names and the
 * repeat interval looked up in their own lists. If the transaction is missing, one refresh is
 * tried, and only then does the "gone" text replace the skeleton. Receipt bytes load in
 * produceState, keyed on the id and the attachment name. Picking a file reads it off the main
 * thread and hands the draft to attachDraftToTransaction. Viewing and sharing write the bytes into
 * the cache and pass a FileProvider uri, with a read grant, to another app. Deletion runs only
 * from the Confirm.ask callback.
 */
package com.landeza.app.ui.screens.transactions

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.CategoryIcon
import com.landeza.app.ui.components.CategoryIconSize
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.LandezaSkeletonRows
import com.landeza.app.ui.components.PageTopBar
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.longDateLabel
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.screens.addtransaction.readAttachment
import com.landeza.app.ui.screens.recurring.intervalLabel
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.appCanvas
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Writes a receipt to cacheDir/receipts/ and returns its FileProvider uri (xml/file_paths). */
private fun receiptUri(context: Context, name: String, bytes: ByteArray): Uri {
    // Swapping '/' for '_' keeps the file directly in receipts/, so "a/b.pdf" becomes "a_b.pdf".
    // mkdirs is harmless when the folder already exists. A later receipt with the same name
    // overwrites the earlier file.
    val file = File(File(context.cacheDir, "receipts").apply { mkdirs() }, name.replace('/', '_'))
    file.writeBytes(bytes)
    // The authority must match the FileProvider the app registers. getUriForFile throws
    // IllegalArgumentException if it does not, or if the file lies outside the configured paths.
    return FileProvider.getUriForFile(context, "com.landeza.app.fileprovider", file)
}

/**
 * Detalle del movimiento: amount, type, category, wallet(s), date, note/merchant/person, state,
 * series and the receipt (preview, see, share, replace, remove); edit and a confirmed delete.
 */
@Composable
fun TransactionDetailScreen(transactionId: String, onBack: () -> Unit, onEdit: (String) -> Unit, onDeleted: () -> Unit) {
    val t = rememberStrings()
    val language = rememberAppLanguage()
    val c = LandezaColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = AppContainer.transactionRepository
    val cats = AppContainer.categoryRepository
    // Collection pauses below the STARTED lifecycle state. Changes made elsewhere, such as an edit
    // or a new receipt, recompose this screen when it resumes.
    val txns by repo.transactions.collectAsStateWithLifecycle()
    val wallets by AppContainer.walletRepository.wallets.collectAsStateWithLifecycle()
    val series by AppContainer.recurringSeriesRepository.series.collectAsStateWithLifecycle()
    // This is recomputed on every recomposition from the current list. A null here means the
    // transaction is not in the list yet, or no longer.
    val tx = txns.firstOrNull { it.id == transactionId }
    // MV_GONE only once a refresh has confirmed the movement is not there.
    var checked by remember { mutableStateOf(false) }
    // This runs once per transactionId and sees the tx captured at first composition. A refresh
    // failure is swallowed, but checked is still set, so a failed refresh also ends on MV_GONE
    // instead of an endless skeleton.
    LaunchedEffect(transactionId) {
        if (tx == null) runCatching { repo.refresh() }
        checked = true
    }
    val isImage = tx?.attachmentMime?.startsWith("image/") == true
    // Keying on attachmentName restarts the load when the receipt is replaced under a new name or
    // removed. Non-image receipts and failed loads leave the value at null, and open() then
    // fetches the bytes itself.
    val receipt by produceState<ByteArray?>(null, tx?.id, tx?.attachmentName) {
        value = if (tx != null && isImage) runCatching { repo.attachmentBytes(tx.id) }.getOrNull() else null
    }
    // GetContent hands back null when the user cancels, and then nothing happens. The file is read
    // on Dispatchers.IO. The name falls back to "receipt" when the uri has no last path segment.
    // The draft is attached by transactionId, not through the captured tx.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val draft = withContext(Dispatchers.IO) {
                runCatching { readAttachment(context, uri, uri.lastPathSegment ?: "receipt") }.getOrNull()
            }
            if (draft == null) Snack.show(t(StringKey.COMMON_SAVE_ERROR))
            else attachDraftToTransaction(transactionId, draft, t(StringKey.MV_RECEIPT_SAVED), t(StringKey.COMMON_SAVE_ERROR))
        }
    }

    Column(Modifier.fillMaxSize().appCanvas(MaterialTheme.colorScheme.background)) {
        // The Edit action appears only once the transaction has been found.
        PageTopBar(t(StringKey.MV_TITLE), onBack) {
            if (tx != null) TextButton(onClick = { onEdit(tx.id) }) { Text(t(StringKey.MV_EDIT), style = LandezaType.label) }
        }
        // There are three states: a skeleton until the refresh check has run, then the "gone"
        // text, or the full details once tx exists.
        if (tx == null) {
            if (checked) Text(t(StringKey.MV_GONE), Modifier.padding(24.dp), style = LandezaType.body, color = c.textDim)
            else LandezaSkeletonRows(3, Modifier.padding(16.dp))
        } else {
            val shape = RoundedCornerShape(16.dp)
            val card = Modifier.fillMaxWidth().clip(shape).background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outline, shape).padding(16.dp)
            // The category label wins, and the description is used only when that label is blank.
            // The same title heads the hero card, fills the delete dialog title and suppresses a
            // duplicate note row.
            val title = cats.label(tx.category).ifBlank { tx.description }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Hero: category, amount with its sign, state.
                Column(card, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    CategoryIcon(tx.category, size = CategoryIconSize.LG)
                    Text(title, style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface)
                    // This `when` must cover every TransactionType, so adding a type will not
                    // compile until it gets a sign. An expense uses the Unicode minus "−", not a
                    // hyphen. A transfer shows the bare amount.
                    val sign = when (tx.type) {
                        TransactionType.INCOME -> "+"
                        TransactionType.EXPENSE -> "−"
                        TransactionType.TRANSFER -> ""
                    }
                    Text(
                        sign + formatMoney(tx.amount, tx.currency), style = LandezaType.displaySm,
                        color = if (tx.type == TransactionType.INCOME) c.positive else MaterialTheme.colorScheme.onSurface,
                    )
                    // PLANNED shows as scheduled, and every other status shows as recorded.
                    Text(
                        t(if (tx.status == TransactionStatus.PLANNED) StringKey.MV_STATE_SCHEDULED else StringKey.MV_STATE_RECORDED),
                        style = LandezaType.caption, color = c.textDim,
                        modifier = Modifier.clip(CircleShape).background(c.surfaceSunken).padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
                // This returns null for a null id or for an id missing from the current wallet
                // list, so listOfNotNull drops that wallet row.
                val walletName = { id: String? -> wallets.firstOrNull { it.id == id }?.name }
                val seriesOf = series.firstOrNull { it.id == tx.recurringSeriesId }
                // The rows are label-to-value pairs in display order, and any null entry is left
                // out. Only the type and date rows are always present. For example, an expense
                // with a merchant and one wallet gives Type, Category, Wallet, When, Merchant.
                val rows = listOfNotNull(
                    t(StringKey.MV_TYPE) to t(when (tx.type) {
                        TransactionType.EXPENSE -> StringKey.NM_TYPE_EXPENSE
                        TransactionType.INCOME -> StringKey.NM_TYPE_INCOME
                        TransactionType.TRANSFER -> StringKey.NM_TYPE_TRANSFER
                    }),
                    if (tx.type == TransactionType.TRANSFER) null else t(StringKey.NM_CATEGORY) to cats.label(tx.category),
                    walletName(tx.walletId)?.let { t(if (tx.type == TransactionType.TRANSFER) StringKey.NM_WALLET_FROM else StringKey.NM_WALLET) to it },
                    walletName(tx.toWalletId)?.let { t(StringKey.NM_WALLET_TO) to it },
                    t(StringKey.NM_SECTION_WHEN) to longDateLabel(tx.date, language) + tx.time.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    tx.merchant?.takeIf { it.isNotBlank() }?.let { t(StringKey.MV_MERCHANT) to it },
                    tx.counterpartyName?.takeIf { it.isNotBlank() }?.let {
                        // The counterparty row's label follows the loan direction. With no
                        // loanKind, the placeholder string serves as the label.
                        t(when (tx.loanKind) {
                            LoanKind.LENT -> StringKey.LOANS_DIR_LENT
                            LoanKind.BORROWED -> StringKey.LOANS_DIR_BORROWED
                            null -> StringKey.LOANS_FORM_COUNTERPARTY_PLACEHOLDER
                        }) to it
                    },
                    tx.dueDate?.let { t(StringKey.LOANS_DUE_ROW) to longDateLabel(it, language) },
                    seriesOf?.let { t(StringKey.MV_REPEATS) to intervalLabel(it.interval, t) },
                    tx.description.takeIf { it.isNotBlank() && it != title }?.let { t(StringKey.MV_NOTE) to it },
                )
                Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    rows.forEach { (label, value) ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(label, style = LandezaType.bodySm, color = c.textDim)
                            Text(
                                value, Modifier.weight(1f), style = LandezaType.bodySm,
                                color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End,
                            )
                        }
                    }
                }
                // Receipt.
                val name = tx.attachmentName
                if (name == null) {
                    DashedNewRow(t(StringKey.MV_RECEIPT_ATTACH), onClick = { picker.launch("*/*") })
                } else {
                    // The fallback type means the view and send intents always carry a mime type.
                    val mime = tx.attachmentMime ?: "application/octet-stream"
                    // open() reuses the preview bytes when present and otherwise fetches them;
                    // non-image receipts always take the fetch path. If no bytes come back, a
                    // save-error snack is shown and nothing is launched. The read-URI grant lets
                    // the receiving app open the FileProvider uri. Share wraps ACTION_SEND in a
                    // chooser. A failure of startActivity, such as no app for the type, is
                    // swallowed.
                    fun open(share: Boolean) {
                        scope.launch {
                            val bytes = receipt ?: runCatching { repo.attachmentBytes(tx.id) }.getOrNull()
                                ?: return@launch Snack.show(t(StringKey.COMMON_SAVE_ERROR))
                            val uri = withContext(Dispatchers.IO) { receiptUri(context, name, bytes) }
                            val intent = if (share) Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                t(StringKey.MV_SHARE),
                            ) else Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            runCatching { context.startActivity(intent) }
                        }
                    }
                    Column(card, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(t(StringKey.MV_RECEIPT), style = LandezaType.label, color = MaterialTheme.colorScheme.onSurface)
                        if (isImage) {
                            // The bitmap is decoded once per byte array, not on every
                            // recomposition. decodeByteArray returns null for data it cannot
                            // decode, so the loading text also stays for a failed fetch or a
                            // corrupt image.
                            val bitmap = remember(receipt) { receipt?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
                            if (bitmap != null) {
                                Image(
                                    bitmap, t(StringKey.MV_RECEIPT_PREVIEW), contentScale = ContentScale.Fit,
                                    modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(12.dp)),
                                )
                            } else {
                                Text(t(StringKey.MV_RECEIPT_LOADING), style = LandezaType.caption, color = c.textDim)
                            }
                        }
                        // The receipt line is formatted with the file name and its effective mime
                        // type.
                        Text(t(StringKey.MV_RECEIPT_META, name, mime), style = LandezaType.bodySm, color = c.textDim)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            TextButton(onClick = { open(false) }) { Text(t(StringKey.MV_RECEIPT_SEE)) }
                            TextButton(onClick = { open(true) }) { Text(t(StringKey.MV_SHARE)) }
                            // Replace uses the same picker as attach, and a new name restarts the
                            // preview load.
                            TextButton(onClick = { picker.launch("*/*") }) { Text(t(StringKey.MV_RECEIPT_REPLACE)) }
                        }
                        TextButton(onClick = {
                            scope.launch {
                                // Success is checked against repo.transactions.value, not tx. The
                                // captured tx still carries the old attachment, so the "removed"
                                // snack appears only if the fresh list shows the attachment gone.
                                removeTransactionAttachment(repo, tx)
                                if (repo.transactions.value.firstOrNull { it.id == tx.id }?.attachmentName == null) {
                                    Snack.show(t(StringKey.MV_RECEIPT_REMOVED))
                                }
                            }
                        }) { Text(t(StringKey.MV_RECEIPT_REMOVE), color = c.negative) }
                    }
                }
                // The dialog lists a balance line only for a RECORDED transaction whose wallet is
                // known. It adds a receipt line and a repeat line when each applies. The receipt
                // acknowledgement text takes priority over the series one, and neither is set for
                // a plain transaction.
                StepDeleteButton(t(StringKey.MV_DELETE)) {
                    val wallet = wallets.firstOrNull { it.id == tx.walletId }
                    Confirm.ask(
                        ConfirmRequest(
                            title = t(StringKey.MV_DELETE_TITLE, title),
                            lines = listOfNotNull(
                                wallet?.takeIf { tx.status == TransactionStatus.RECORDED }
                                    ?.let { t(StringKey.MV_DELETE_BALANCE, it.name, formatMoney(tx.amount, tx.currency)) },
                                t(StringKey.MV_DELETE_RECEIPT).takeIf { tx.attachmentName != null },
                                t(StringKey.MV_DELETE_REPEATS).takeIf { tx.recurringSeriesId != null },
                            ),
                            ack = when {
                                tx.attachmentName != null -> t(StringKey.MV_DELETE_ACK_RECEIPT)
                                tx.recurringSeriesId != null -> t(StringKey.MV_DELETE_ACK)
                                else -> null
                            },
                            confirmLabel = t(StringKey.MV_DELETE),
                        ) {
                            scope.launch {
                                // Deletion and refresh finish before the snack and onDeleted run.
                                // If the call throws, both are skipped.
                                deleteTransactionAndRefresh(repo, tx)
                                Snack.show(t(StringKey.MV_DELETED))
                                onDeleted()
                            }
                        },
                    )
                }
            }
        }
    }
}
