package com.landeza.app.ui.screens.addtransaction

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.SheetDateBox
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.categoryTone
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import java.math.BigDecimal
import java.math.RoundingMode

/** Calculator model behind the amount inputs: the typed text is an expression such as "12000+3500". */
object AmountPad {
    /** Value of [expr] (+ - * / × ÷, "," or "." decimals); 0.0 when blank or not a valid expression. */
    fun eval(expr: String): Double {
        val s = expr.filterNot { it.isWhitespace() }
            .map { ch -> when (ch) { ',' -> '.'; '×', 'x' -> '*'; '÷' -> '/'; '−' -> '-'; else -> ch } }
            .joinToString("").trimEnd('+', '-', '*', '/')
        var pos = 0
        fun number(): Double {
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            return s.substring(start, pos).toDoubleOrNull() ?: Double.NaN
        }
        fun factor(): Double = if (pos < s.length && s[pos] == '-') { pos++; -factor() } else number()
        fun term(): Double {
            var v = factor()
            while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
                val op = s[pos++]
                val r = factor()
                v = if (op == '*') v * r else v / r
            }
            return v
        }
        if (s.isEmpty()) return 0.0
        var v = term()
        while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
            val op = s[pos++]
            val r = term()
            v = if (op == '+') v + r else v - r
        }
        return if (pos == s.length && v.isFinite()) v else 0.0
    }

    /** Plain text of [v] for prefilling an input: at most 2 decimals, no grouping ("1500", "12.5"). */
    fun numStr(v: Double): String =
        if (!v.isFinite()) "0" else BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** A single number, "," or "." as decimal mark; null when [text] is not one. */
    fun parse(text: String): Double? = text.filterNot { it.isWhitespace() }.replace(',', '.').toDoubleOrNull()
}

/** Non-lazy grid with equal-width cells, for use inside scrolling sheets. */
@Composable
fun <T> GridOf(items: List<T>, columns: Int, hGap: Dp, vGap: Dp, content: @Composable (T) -> Unit) {
    val cols = columns.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(vGap)) {
        items.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(hGap)) {
                row.forEach { item -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) { content(item) } }
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Category tile of the category grid. */
@Composable
fun GridChip(glyph: List<String>, color: Color, selected: Boolean) {
    val shape = RoundedCornerShape(16.dp)
    val tone = categoryTone(color)
    Box(
        Modifier
            .size(52.dp)
            .clip(shape)
            .background(if (selected) tone.copy(alpha = 0.2f) else LandezaColors.current.surfaceSunken)
            .border(2.dp, if (selected) tone else Color.Transparent, shape),
        contentAlignment = Alignment.Center,
    ) {
        V2Icon(glyph, tone, 24.dp)
    }
}

/** Caption under a [GridChip]. */
@Composable
fun GridLabel(text: String, selected: Boolean) {
    Text(
        text,
        style = LandezaType.caption,
        color = if (selected) MaterialTheme.colorScheme.onSurface else LandezaColors.current.textDim,
        fontWeight = if (selected) FontWeight.SemiBold else null,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Columns of the category grid: fewer when some label is long. */
fun categoryGridColumns(names: List<String>): Int = if (names.any { it.length > 12 }) 3 else 4

/**
 * Would-be balance of a wallet after spending [amount] (with [freed] given back first), or null when
 * it stays at or above zero. Credit wallets may go negative, except for a [revolvingAdvance].
 */
fun overdraftAfter(balance: Double, amount: Double, freed: Double, isCredit: Boolean, revolvingAdvance: Boolean = false): Double? {
    if (isCredit && !revolvingAdvance) return null
    val left = balance + freed - amount
    return if (left < -0.005) left else null
}

/** "Type — Bank" → "Type". */
fun shortWallet(name: String): String = shortWalletName(name)

@JvmName("shortWalletOf")
fun String.shortWallet(): String = shortWalletName(this)

/** Compact date field; blank [value] = no date yet. */
@Composable
fun DateBox(value: String, onValueChange: (String) -> Unit) =
    SheetDateBox(value.ifBlank { null }, rememberStrings()(StringKey.DATE_PICKER_CHOOSE), false) { onValueChange(it.orEmpty()) }

/** Repeat frequency of a new movement. */
enum class Freq { DAILY, WEEKLY, MONTHLY, YEARLY }

/** One-shot flags for the next AddTransactionScreen: open as income; go back after saving. */
object NmPrefill {
    var income: Boolean = false
    var backOnSave: Boolean = false
}

/** A receipt staged for upload with the movement. */
class AttachDraft(val name: String, val mime: String, val bytes: ByteArray)
