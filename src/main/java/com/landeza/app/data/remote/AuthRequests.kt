/*
 * Request bodies for AuthApi's login, registration, Google sign-in and refresh calls, where
 * RefreshRequest also serves logout.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)

@Serializable
data class RegisterRequest(val name: String, val email: String, val password: String)

@Serializable
data class GoogleLoginRequest(val idToken: String)

@Serializable
data class RefreshRequest(val refreshToken: String)
