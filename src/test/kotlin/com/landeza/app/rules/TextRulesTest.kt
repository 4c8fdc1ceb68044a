/*
 * Checks tr, Strings, formatMoney and the date formatters against the process-wide language in
 * AppLanguageState. Tests switch to English partway through, and the @After step sets Spanish back
 * so the next test starts from it.
 */
package com.landeza.app.rules

import com.landeza.app.data.fmtDate
import com.landeza.app.data.fmtDateLong
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.ui.AppLanguageState
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.Strings
import com.landeza.app.ui.tr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Texts, money and dates follow the process-wide language. */
class TextRulesTest {
    @After fun spanish() = AppLanguageState.set(AppLanguage.ES)

    @Test fun trFillsArgumentsInEachLanguagesOrder() {
        // Arguments are passed days first and amount second, and each language's template places
        // them by its own order; Strings(EN) is called directly and does not depend on the global
        // language.
        assertEquals("Te quedan $50.000 para 3 días", tr(StringKey.BUDGETS_DAYS_LEFT_NOTE, 3, "$50.000"))
        assertEquals("$50.000 left for 3 days", Strings(AppLanguage.EN)(StringKey.BUDGETS_DAYS_LEFT_NOTE, 3, "$50.000"))
        AppLanguageState.set(AppLanguage.EN)
        assertEquals("US$5 outstanding of US$8", tr(StringKey.LOANS_PAY_NOTE, "US$5", "US$8"))
        assertEquals("Cancel", tr(StringKey.COMMON_CANCEL))
    }

    @Test fun formatMoneyGroupsAndSignsPerLanguage() {
        // In Spanish, dots group thousands and COP shows no decimals, so 1234567.8 rounds to
        // 1.234.568; -0.4 rounds to zero and loses its sign; USD keeps two decimals after a comma;
        // CHF uses its code and a space.
        assertEquals("$1.234.568", formatMoney(1234567.8, "COP"))
        assertEquals("-US$1.234,50", formatMoney(-1234.5, "USD"))
        assertEquals("$0", formatMoney(-0.4, "COP"))
        assertEquals("CHF 12,00", formatMoney(12.0, "CHF"))
        AppLanguageState.set(AppLanguage.EN)
        // English swaps the separators: commas group and a dot marks decimals.
        assertEquals("-US$1,234.50", formatMoney(-1234.5, "USD"))
        assertEquals("$1,234,568", formatMoney(1234567.8, "COP"))
    }

    @Test fun datesPerLanguage() {
        assertEquals("5 mar", fmtDate("2026-03-05"))
        // The long format also accepts a date with a time part.
        assertEquals("5 de marzo de 2026", fmtDateLong("2026-03-05T10:00:00"))
        // null gives empty text, and text that is not a date comes back unchanged.
        assertEquals("", fmtDate(null))
        assertEquals("pronto", fmtDate("pronto"))
        AppLanguageState.set(AppLanguage.EN)
        assertEquals("Sep 30", fmtDate("2026-09-30"))
        assertEquals("March 5, 2026", fmtDateLong("2026-03-05"))
    }
}
