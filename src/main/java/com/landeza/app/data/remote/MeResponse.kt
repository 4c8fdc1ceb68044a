package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/** The user payload of `me` and of every session response. */
@Serializable
data class MeResponse(
    val id: String,
    val name: String,
    val email: String,
    val phone: String? = null,
    val city: String? = null,
    val hasPassword: Boolean = true,
    val createdAt: String = "",
    val principalCurrency: String = "COP",
    val preferences: PreferencesDto? = null,
)
