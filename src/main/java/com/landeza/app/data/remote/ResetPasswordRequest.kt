/*
 * Serializable request body pairing a reset token with the chosen new password.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val token: String,
    val newPassword: String
)
