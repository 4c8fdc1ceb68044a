/*
 * Serializable password-change body; newPassword is required, while currentPassword defaults to
 * null.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String? = null,
    val newPassword: String
)
