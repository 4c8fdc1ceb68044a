/*
 * Serializable pair of a title list and an optional last value; missing fields decode as an empty
 * list or null.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TransactionTitlesDto(
    val titles: List<String> = emptyList(),
    val last: String? = null,
)
