/*
 * Serializable body carrying only the email for a forgot-password request.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val email: String,
)
