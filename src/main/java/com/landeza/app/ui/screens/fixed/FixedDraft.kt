/*
 * Holds the editable form state for one fixed expense. from() fills it from a backend item,
 * mapping backend category ids to local ones. The screen then edits the string and flag fields,
 * and toSave() turns it into a repository draft once valid is true.
 */
package com.landeza.app.ui.screens.fixed

import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.FixedItemDto
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.screens.addtransaction.AmountPad
import java.time.LocalDate

/** Editable projection of a fixed item. */
data class FixedDraft(
    val id: String? = null,
    val name: String = "",
    val nameTouched: Boolean = false,
    val amount: String = "",
    val category: String? = null,     // categoryId (local)
    val sub: String? = null,          // subcategoryId (local) — null ⇒ category row itself
    val walletId: String? = AppContainer.walletRepository.wallets.value.firstOrNull()?.id,
    val payDay: Int = LocalDate.now().dayOfMonth,
    val auto: Boolean = false,
    val active: Boolean = true,
    val wasActive: Boolean = true,
    val nextDate: String = "",
    val error: String? = null
) {
    /**
     * True only when the amount evaluates above zero, the name is not blank, and both a category
     * and a wallet are chosen; an empty amount string therefore makes it false.
     */
    val valid: Boolean
        get() = AmountPad.eval(amount) > 0.0 && name.isNotBlank() &&
            category != null && walletId != null

    /**
     * Call only when valid is true, because walletId!! and category!! throw on null. A chosen
     * subcategory takes precedence: if sub is set, its id is sent as the category, otherwise the
     * category id is sent.
     */
    fun toSave() = FixedExpenseRepository.Draft(
        name = name.trim(),
        amount = AmountPad.eval(amount),
        walletId = walletId!!,
        category = sub ?: category!!,
        payDay = payDay,
        autoConfirm = auto
    )

    companion object {
        // Marks the name as touched and copies active into wasActive, so the loaded active state
        // stays available while the user edits active.
        fun from(item: FixedItemDto): FixedDraft {
            val cats = AppContainer.categoryRepository
            val sub = cats.idForBackendId(item.subcategoryId)
            return FixedDraft(
                id = item.id,
                name = item.name,
                nameTouched = true,
                amount = AmountPad.numStr(item.amount),
                category = cats.idForBackendId(item.categoryId),
                sub = sub,
                walletId = item.accountId,
                payDay = item.payDay,
                auto = item.autoConfirm,
                active = item.active,
                wasActive = item.active,
                nextDate = item.nextDate
            )
        }
    }
}
