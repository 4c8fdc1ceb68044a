package com.landeza.app.data

import kotlinx.serialization.Serializable

/**
 * A missing nameEn in decoded input falls back to the name value.
 */
@Serializable
data class TaxTransfer(
    val id: String,
    val name: String,
    val nameEn: String = name,
    val color: String,
    val glyph: List<String>,
)
