/*
 * Serializable session payload with access token and user; a missing refreshToken decodes as null.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val user: MeResponse
)
