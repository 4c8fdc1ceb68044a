package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.GlyphMark
import com.landeza.app.ui.components.SegmentOption
import com.landeza.app.ui.components.SegmentedChoice
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.SheetPageHeader
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaExtraColors

// Icon paths for the two loan directions.
private val LOAN_OUT_ICON = listOf("M7 17 17 7", "M8 7h9v9")
private val LOAN_IN_ICON = listOf("M17 7 7 17", "M16 17H7V8")

/**
 * Body of the loan draft sheet: either the wallet picker page or the main form
 * with direction, amount, counterparty, options and the save / delete buttons.
 */
@Composable
private fun ColumnScope.loanDraftSheetContent(
    text: (StringKey) -> String,
    lent: Boolean,
    walletPage: MutableState<Boolean>,
    wallets: List<Wallet>,
    currency: String,
    draft: LoanDraft,
    onDraftChange: (LoanDraft) -> Unit,
    colors: LandezaExtraColors,
    onSave: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    // Wallet picker page replaces the form while it is open.
    if (walletPageOpen(walletPage)) {
        // The header's back action only closes the picker. The draft keeps whatever wallet was
        // already chosen.
        SheetPageHeader(
            text(if (lent) StringKey.LOANS_FORM_WALLET_LENT else StringKey.LOANS_FORM_WALLET_BORROWED),
            { setWalletPageOpen(walletPage, false) },
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (wallet in wallets) {
                // The currency code is appended only when the wallet's currency differs from the
                // sheet's currency. The row whose id matches draft.walletId is shown as selected.
                StepChoiceRow(
                    shortWalletName(wallet.name) +
                            if (wallet.currency != currency) " \u00b7 ${wallet.currency}" else "",
                    draft.walletId == wallet.id,
                    { pickWallet(onDraftChange, draft, wallet, walletPage) },
                )
            }
        }
        // Returning here keeps the form from rendering under the picker, so only one page shows at
        // a time.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SegmentedChoice(
            listOf(
                SegmentOption(LoanKind.LENT, text(StringKey.LOANS_DIR_LENT), LOAN_OUT_ICON),
                SegmentOption(LoanKind.BORROWED, text(StringKey.LOANS_DIR_BORROWED), LOAN_IN_ICON),
            ),
            draft.side,
            { pickSide(onDraftChange, draft, it) },
        )
        AmountHeroField(
            text(StringKey.LOANS_FORM_AMOUNT),
            draft.amountText,
            { changeAmount(onDraftChange, draft, it) },
            currency,
        )
        // The label follows the direction, so switching between lent and borrowed changes the
        // prompt but keeps the typed counterparty.
        NameField(
            text(if (lent) StringKey.LOANS_FORM_PERSON_LENT else StringKey.LOANS_FORM_PERSON_BORROWED),
            draft.counterparty,
            { changeCounterparty(onDraftChange, draft, it) },
            text(StringKey.LOANS_FORM_COUNTERPARTY_PLACEHOLDER),
        ) {
            GlyphMark(V2Icons.Person, colors.accentText, 44.dp)
        }
        StepOptionGroup {
            loanDraftOptionGroup(wallets, text, draft, onDraftChange, currency, walletPage)
        }
        // A blank or unparsable amount is assumed to evaluate to zero or less, so amount becomes
        // null and the save button stays disabled until the expression gives a positive value.
        val amount = AmountPad.eval(draft.amountText).takeIf { it > 0.0 }
        Column {
            // Saving needs a counterparty, a positive amount and a chosen wallet.
            DraftSheetPrimaryButton(
                text(StringKey.COMMON_SAVE),
                draft.counterparty.isNotBlank() && amount != null && amount > 0.0 && draft.walletId != null,
                onSave,
            )
            // The delete button appears only when canDelete is true.
            if (canDelete) {
                StepDeleteButton(text(StringKey.LOANS_DELETE), onDelete)
            }
        }
    }
}
