package com.landeza.app.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Local "onboarding completed" flag, the fallback when no signed-in user carries it. */
class OnboardingStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("landeza_onboarding", Context.MODE_PRIVATE)
    private val _completed = MutableStateFlow(prefs.getBoolean(KEY, false))
    val onboardingCompleted: StateFlow<Boolean> = _completed.asStateFlow()

    suspend fun setCompleted(done: Boolean) {
        prefs.edit().putBoolean(KEY, done).apply()
        _completed.value = done
    }

    private companion object { const val KEY = "completed" }
}
