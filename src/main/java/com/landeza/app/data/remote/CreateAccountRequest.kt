/*
 * Kotlinx-serializable data holding a name, type, initial balance and a currency that defaults to
 * null.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateAccountRequest(
    val name: String,
    val type: String,
    val initialBalance: Double,
    val currency: String? = null,
)
