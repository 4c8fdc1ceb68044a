package com.landeza.app.data

import kotlinx.serialization.Serializable

/**
 * When input omits nameEn, deserialization fills it from name, so it is never missing.
 */
@Serializable
data class TaxPlanIcon(
    val key: String,
    val name: String,
    val nameEn: String = name,
    val kw: List<String>,
    val color: String,
    val glyph: List<String>,
)
