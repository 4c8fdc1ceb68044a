package com.landeza.app.ui.screens.reports

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Espaço no fim da lista de relatórios. */
internal val reportsListBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(58.dp))
}
