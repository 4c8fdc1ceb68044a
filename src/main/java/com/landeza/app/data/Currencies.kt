package com.landeza.app.data

import com.landeza.app.data.model.AppLanguage
import com.landeza.app.ui.AppLanguageState
import java.util.Locale

/** Static catalogue of the ISO currencies the app offers: symbol, decimals and names (es/en). */
object Currencies {
    private class Info(val symbol: String, val decimals: Int, val es: String, val en: String)

    private val all = linkedMapOf(
        "COP" to Info("$", 0, "Peso colombiano", "Colombian peso"),
        "USD" to Info("US$", 2, "Dólar estadounidense", "US dollar"),
        "EUR" to Info("€", 2, "Euro", "Euro"),
        "MXN" to Info("MX$", 2, "Peso mexicano", "Mexican peso"),
        "ARS" to Info("AR$", 2, "Peso argentino", "Argentine peso"),
        "CLP" to Info("CLP$", 0, "Peso chileno", "Chilean peso"),
        "PEN" to Info("S/", 2, "Sol peruano", "Peruvian sol"),
        "BRL" to Info("R$", 2, "Real brasileño", "Brazilian real"),
        "UYU" to Info("UY$", 2, "Peso uruguayo", "Uruguayan peso"),
        "BOB" to Info("Bs", 2, "Boliviano", "Bolivian boliviano"),
        "PYG" to Info("₲", 0, "Guaraní paraguayo", "Paraguayan guarani"),
        "VES" to Info("Bs.S", 2, "Bolívar venezolano", "Venezuelan bolívar"),
        "CRC" to Info("₡", 2, "Colón costarricense", "Costa Rican colón"),
        "DOP" to Info("RD$", 2, "Peso dominicano", "Dominican peso"),
        "GTQ" to Info("Q", 2, "Quetzal guatemalteco", "Guatemalan quetzal"),
        "PAB" to Info("B/.", 2, "Balboa panameño", "Panamanian balboa"),
        "CAD" to Info("CA$", 2, "Dólar canadiense", "Canadian dollar"),
        "GBP" to Info("£", 2, "Libra esterlina", "British pound"),
        "CHF" to Info("CHF", 2, "Franco suizo", "Swiss franc"),
        "JPY" to Info("¥", 0, "Yen japonés", "Japanese yen"),
        "CNY" to Info("CN¥", 2, "Yuan chino", "Chinese yuan"),
    )

    /** Codes of the catalogue, in display order. */
    val codes: List<String> get() = all.keys.toList()

    fun name(code: String, fallback: String = code): String {
        val info = all[code.uppercase()] ?: return fallback
        return if (AppLanguageState.current.value == AppLanguage.EN) info.en else info.es
    }

    fun symbol(code: String): String = all[code.uppercase()]?.symbol ?: code

    fun decimals(code: String): Int = all[code.uppercase()]?.decimals
        ?: runCatching { java.util.Currency.getInstance(code.uppercase()).defaultFractionDigits }.getOrNull()
            ?.takeIf { it >= 0 } ?: 2

    /** The currency of the device's region when the catalogue has it, else COP. */
    fun detected(): String =
        runCatching { java.util.Currency.getInstance(Locale.getDefault()).currencyCode }.getOrNull()
            ?.takeIf { it in all } ?: "COP"
}
