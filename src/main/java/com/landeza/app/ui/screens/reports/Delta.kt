package com.landeza.app.ui.screens.reports

/**
 * Display text with two flags; nothing here ties flat to good.
 */
private data class Delta(val text: String, val good: Boolean, val flat: Boolean)
