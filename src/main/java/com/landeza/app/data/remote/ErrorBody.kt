package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a body missing any key still decodes.
 */
@Serializable
private data class ErrorBody(
    val error: String? = null,
    val code: String? = null,
    val remaining: Double? = null,
)
