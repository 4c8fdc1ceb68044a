package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/** Request body carrying the user's password for confirmation. */
@Serializable
data class PasswordConfirmRequest(
    val password: String,
)
