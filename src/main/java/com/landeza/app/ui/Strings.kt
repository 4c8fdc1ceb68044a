package com.landeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.landeza.app.data.model.AppLanguage
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide UI language; AppContainer sets it from the user's preferences. */
object AppLanguageState {
    private val state = MutableStateFlow(AppLanguage.ES)
    val current: StateFlow<AppLanguage> = state.asStateFlow()

    fun set(language: AppLanguage) {
        state.value = language
    }
}

private val SPANISH_CO: Locale = Locale.forLanguageTag("es-CO")

/** Text of [key] in [language] (Spanish when missing), formatted with [args] if any. */
private fun textOf(key: StringKey, language: AppLanguage, vararg args: Any?): String {
    val table = if (language == AppLanguage.EN) TEXTS_EN else TEXTS_ES
    val raw = table[key] ?: TEXTS_ES[key] ?: key.name
    if (args.isEmpty()) return raw
    val locale = if (language == AppLanguage.EN) Locale.ENGLISH else SPANISH_CO
    return runCatching { String.format(locale, raw, *args) }.getOrDefault(raw)
}

/** Text of [key] in the current language. Usable from plain and suspend code. */
fun tr(key: StringKey, vararg args: Any?): String = textOf(key, AppLanguageState.current.value, *args)

/** Texts of one language; usable as `(StringKey) -> String` and with format arguments. */
class Strings(val language: AppLanguage) : (StringKey) -> String {
    override fun invoke(key: StringKey): String = textOf(key, language)
    operator fun invoke(key: StringKey, vararg args: Any?): String = textOf(key, language, *args)
}

@Composable
fun rememberAppLanguage(): AppLanguage {
    val language by AppLanguageState.current.collectAsState()
    return language
}

@Composable
fun rememberStrings(): Strings {
    val language = rememberAppLanguage()
    return remember(language) { Strings(language) }
}
