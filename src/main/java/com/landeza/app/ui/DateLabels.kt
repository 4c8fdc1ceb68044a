/*
 * Turns ISO date strings into short or long labels in Spanish or English, with weekday names taken
 * from two Monday-first lists. Input that does not parse is returned unchanged.
 */
package com.landeza.app.ui

import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.shortMonth
import java.time.LocalDate

private val DAYS_ES = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
private val DAYS_EN = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Only the first ten characters are parsed, so a string that carries a time part still yields its
 * date; parse errors give null.
 */
private fun parseIso(iso: String): LocalDate? = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

/** "5 mar" / "Mar 5" (the year is added when it is not the current one). */
fun shortDateLabel(iso: String, language: AppLanguage): String {
    val d = parseIso(iso) ?: return iso
    // The year is appended only when it differs from the current year.
    val year = if (d.year != LocalDate.now().year) " ${d.year}" else ""
    return if (language == AppLanguage.EN) "${shortMonth(d.monthValue, true)} ${d.dayOfMonth}$year"
    else "${d.dayOfMonth} ${shortMonth(d.monthValue, false)}$year"
}

/** "jue, 5 mar 2026" / "Thu, Mar 5, 2026". */
fun longDateLabel(iso: String, language: AppLanguage): String {
    val d = parseIso(iso) ?: return iso
    // DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting one indexes the
    // Monday-first lists from 0 to 6.
    val dow = d.dayOfWeek.value - 1
    return if (language == AppLanguage.EN) "${DAYS_EN[dow]}, ${shortMonth(d.monthValue, true)} ${d.dayOfMonth}, ${d.year}"
    else "${DAYS_ES[dow]}, ${d.dayOfMonth} ${shortMonth(d.monthValue, false)} ${d.year}"
}
