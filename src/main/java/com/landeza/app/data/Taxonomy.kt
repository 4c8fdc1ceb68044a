package com.landeza.app.data

import java.text.Normalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The bundled category taxonomy and plan icons, decoded once from the classpath resource
 * `com/landeza/app/data/taxonomy.json`.
 */
object Taxonomy {
    @Serializable
    private class TaxFile(
        val categories: List<TaxNode>,
        val transfer: TaxTransfer,
        val planIcons: List<TaxPlanIcon>,
    )

    private val file: TaxFile by lazy {
        val text = Taxonomy::class.java.getResourceAsStream("/com/landeza/app/data/taxonomy.json")!!
            .bufferedReader().use { it.readText() }
        Json { ignoreUnknownKeys = true }.decodeFromString(TaxFile.serializer(), text)
    }

    /** Seeded expense and income categories (type "expense" / "income"), parents before their subs. */
    val categories: List<TaxNode> get() = file.categories
    val transfer: TaxTransfer get() = file.transfer
    val planIcons: List<TaxPlanIcon> get() = file.planIcons

    /** The plan icon with [key], or the "other" icon when the key is unknown. */
    fun planIcon(key: String): TaxPlanIcon =
        planIcons.firstOrNull { it.key == key } ?: planIcons.first { it.key == "other" }

    /**
     * The key of the first plan icon with a keyword matching a word of [name] (accents and case
     * ignored; keywords of 4+ letters also match as a word prefix, so "viaje" matches "viajes"), or null.
     */
    fun guessPlanIcon(name: String): String? {
        val words = fold(name).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return null
        return planIcons.firstOrNull { icon ->
            icon.key != "other" && icon.kw.any { kw -> val k = fold(kw); words.any { it == k || (k.length >= 4 && it.startsWith(k)) } }
        }?.key
    }

    /** Lower case without accents ("Crédito" → "credito"). */
    internal fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
}
