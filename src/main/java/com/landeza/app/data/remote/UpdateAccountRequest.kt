/*
 * Serializable request with optional name and type, both null unless set.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAccountRequest(
    val name: String? = null,
    val type: String? = null,
)
