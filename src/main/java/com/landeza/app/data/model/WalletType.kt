/*
 * Fixed set of wallet kinds that the type field of Wallet takes.
 */
package com.landeza.app.data.model

enum class WalletType {
    CASH, BANK_DEBIT, BANK_CREDIT, SAVINGS, CRYPTO, NEQUI, DAVIPLATA, OTHER,
}
