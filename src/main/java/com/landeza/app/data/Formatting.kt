package com.landeza.app.data

import com.landeza.app.data.model.AppLanguage
import com.landeza.app.ui.AppLanguageState
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

private val MONTHS_ES = listOf("enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
    "agosto", "septiembre", "octubre", "noviembre", "diciembre")
private val MONTHS_EN = listOf("January", "February", "March", "April", "May", "June", "July",
    "August", "September", "October", "November", "December")

private fun isEnglish() = AppLanguageState.current.value == AppLanguage.EN

/** The user's calendar today as ISO yyyy-MM-dd. */
fun todayISO(): String = LocalDate.now().toString()

/**
 * Formats [amount] with the symbol and decimals of [currencyCode]; grouping follows the app
 * language ("$1.234,50" in Spanish, "$1,234.50" in English). Negatives get a leading "-".
 */
fun formatMoney(amount: Double, currencyCode: String): String {
    val decimals = Currencies.decimals(currencyCode)
    val rounded = BigDecimal.valueOf(kotlin.math.abs(amount)).setScale(decimals, RoundingMode.HALF_UP)
    val en = isEnglish()
    val plain = rounded.toPlainString()
    val whole = plain.substringBefore('.')
    val frac = plain.substringAfter('.', "")
    val grouped = whole.reversed().chunked(3).joinToString(if (en) "," else ".").reversed()
    val number = if (frac.isEmpty()) grouped else grouped + (if (en) "." else ",") + frac
    val sign = if (amount < 0 && rounded.signum() != 0) "-" else ""
    val symbol = Currencies.symbol(currencyCode)
    return sign + symbol + (if (symbol.length > 1 && symbol.last().isLetter()) " " else "") + number
}

/** Short date label: "5 mar" in Spanish, "Mar 5" in English. Blank or unparsable input comes back as is. */
fun fmtDate(iso: String?): String {
    val d = iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: return iso.orEmpty()
    return if (isEnglish()) "${shortMonth(d.monthValue, true)} ${d.dayOfMonth}"
    else "${d.dayOfMonth} ${shortMonth(d.monthValue, false)}"
}

/** "mar" / "Mar": a month's short name (1 = January). */
internal fun shortMonth(month: Int, english: Boolean): String = (if (english) MONTHS_EN else MONTHS_ES)[month - 1].take(3)

/** Long date label: "5 de marzo de 2026" in Spanish, "March 5, 2026" in English. */
fun fmtDateLong(iso: String): String {
    val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return iso
    return if (isEnglish()) "${MONTHS_EN[d.monthValue - 1]} ${d.dayOfMonth}, ${d.year}"
    else "${d.dayOfMonth} de ${MONTHS_ES[d.monthValue - 1]} de ${d.year}"
}
