/*
 * Serializable request that carries a push token, with platform defaulting to "android" when it is
 * not given.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val platform: String = "android",
)
