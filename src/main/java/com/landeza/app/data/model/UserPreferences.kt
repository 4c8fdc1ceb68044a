/*
 * Immutable settings bundle: only the first three flags must be passed, and the rest default, such
 * as currency Currency.COP, language AppLanguage.ES and five-minute auto-lock.
 */
package com.landeza.app.data.model

data class UserPreferences(
    val darkTheme: Boolean,
    val notifications: Boolean,
    val biometricLogin: Boolean,
    val blurBalance: Boolean = false,
    val autoLockMinutes: Int = 5,
    val currency: Currency = Currency.COP,
    val language: AppLanguage = AppLanguage.ES,
    val guidesSeen: Set<String> = emptySet(),
    val guidesOff: Boolean = false,
)
