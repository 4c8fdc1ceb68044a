package com.landeza.app.ui.screens.reports

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.landeza.app.data.model.Report

/**
 * Passes all three states to load unchanged and adds no handling.
 */
private suspend fun loadReport(
    range: MutableIntState,
    report: MutableState<Report?>,
    failed: MutableState<Boolean>,
) {
    load(range, report, failed)
}
