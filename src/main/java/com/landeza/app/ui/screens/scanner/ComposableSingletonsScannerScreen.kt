package com.landeza.app.ui.screens.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Ícone de busca usado no conteúdo do botão. */
internal val searchButtonIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Search, null)
}
