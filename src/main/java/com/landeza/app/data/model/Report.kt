package com.landeza.app.data.model

import com.landeza.app.data.remote.MonthSummaryDto

/** A report over a range of months; [byCategory] pairs a local category id with its spending. */
data class Report(
    val totals: ReportTotals,
    val months: List<MonthSummaryDto>,
    val changes: ReportChanges,
    val byCategory: List<Pair<String, Double>>,
)
