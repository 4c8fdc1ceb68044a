/*
 * Holds one recurring fixed payment in serialized form; defaults fill currency, amounts, flags and
 * the optional payment details when input omits them.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx settings, fields without defaults, such as nextDate and status, must be
 * present when decoding.
 */
@Serializable
data class FixedItemDto(
    val id: String,
    val name: String,
    val amount: Double,
    val currency: String = "COP",
    val amountPrincipal: Double = 0.0,
    val accountId: String,
    val categoryId: String,
    val subcategoryId: String? = null,
    val payDay: Int,
    val nextDate: String,
    val status: String,
    val paidAmount: Double = 0.0,
    val paidDate: String? = null,
    val transactionId: String? = null,
    val autoConfirm: Boolean = false,
    val active: Boolean = true,
)
