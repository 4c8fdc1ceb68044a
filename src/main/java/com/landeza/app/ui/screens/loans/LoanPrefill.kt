package com.landeza.app.ui.screens.loans

import com.landeza.app.data.model.LoanKind

/**
 * One-shot hand-off of a prefilled loan draft.
 */
object LoanPrefill {
    data class Pending(val side: LoanKind, val amount: Double, val walletId: String?)

    /**
     * One slot for the whole process. Calling set again before take replaces the earlier draft, so
     * only the latest is handed off.
     */
    private var pending: Pending? = null

    /** Stores [p] until the next [take]. */
    fun set(p: Pending) {
        pending = p
    }

    /** One-shot: returns and clears the pending draft, or null if none. */
    fun take(): Pending? = pending.also { pending = null }

    /** Side of the pending draft without consuming it, or [LoanKind.LENT] when none is pending. */
    fun peekSide(): LoanKind = pending?.side ?: LoanKind.LENT
}
