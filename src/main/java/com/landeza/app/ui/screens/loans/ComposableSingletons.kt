package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A single stored lambda, so each list that uses it shares this one instance.
 */
internal object ComposableSingletons {

    val `lambda-1`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Trailing space at the end of the list.
            Spacer(Modifier.height(72.dp))
        }
}
