/*
 * Maps four UI wallet kinds onto data wallet types, each with a translated label and icon path
 * data. It can also guess a kind from a typed wallet name by searching ordered keyword lists.
 */
package com.landeza.app.ui

import com.landeza.app.data.Taxonomy
import com.landeza.app.data.model.WalletType

/** The four wallet kinds offered in the UI, each stored as a data [WalletType]. */
enum class WalletKind(private val labelKey: StringKey, val type: WalletType, val glyph: List<String>) {
    SAVINGS(
        StringKey.WALLET_KIND_SAVINGS, WalletType.SAVINGS,
        listOf("M4 5h16v14H4z", "M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0", "M12 9v1", "M6 19v2", "M18 19v2"),
    ),
    CHECKING(
        StringKey.WALLET_KIND_CHECKING, WalletType.BANK_DEBIT,
        listOf("M3 10 12 4l9 6", "M5 10v8", "M9.5 10v8", "M14.5 10v8", "M19 10v8", "M3 20h18"),
    ),
    CREDIT(StringKey.WALLET_KIND_CREDIT, WalletType.BANK_CREDIT, listOf("M3 6h18v12H3z", "M3 10h18", "M7 15h3")),
    CASH(
        StringKey.WALLET_KIND_CASH, WalletType.CASH,
        listOf("M2 7h20v10H2z", "M9.5 12a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0-5 0", "M6 12h.01", "M18 12h.01"),
    ),
    ;

    val label: String get() = tr(labelKey)
    val api: String get() = type.name

    companion object {
        /**
         * Every data type other than savings, credit and cash falls back to CHECKING, so
         * of(kind.type) does not always give back the type's own kind.
         */
        fun of(type: WalletType): WalletKind = when (type) {
            WalletType.SAVINGS -> SAVINGS
            WalletType.BANK_CREDIT -> CREDIT
            WalletType.CASH -> CASH
            else -> CHECKING
        }

        /**
         * Order matters because guess takes the first entry with a hit. A name containing
         * "credito" is CREDIT even if it also says "tarjeta", and the generic card words are
         * checked only after the debit words, so "tarjeta debito" becomes CHECKING.
         */
        private val keywords = listOf(
            SAVINGS to listOf("ahorro", "saving", "alcancia", "cdt"),
            CREDIT to listOf("credito", "credit", "visa", "master", "amex"),
            CHECKING to listOf("debito", "debit", "nequi", "daviplata", "banco", "bank", "cuenta", "account", "corriente", "checking"),
            CREDIT to listOf("tarjeta", "card"),
            CASH to listOf("efectivo", "cash", "billetera", "wallet", "bolsillo"),
        )

        /** The kind a typed wallet name suggests, or null when nothing in it hints at one. */
        fun guess(name: String): WalletKind? {
            val n = Taxonomy.fold(name)
            if (n.isBlank()) return null
            // Each keyword matches as a substring of the folded name, and the kind of the first
            // list entry with any hit wins.
            return keywords.firstOrNull { (_, words) -> words.any { it in n } }?.first
        }
    }
}
