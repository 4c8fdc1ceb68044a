/*
 * Renders one fixed-expense row of a lazy list, chosen by index, as a FixedItemCard inside a Box.
 * The shared busyId state names the item whose action is pending: each row compares its own id
 * against it, and the pay and skip actions receive the same state. Edits go into the shared draft
 * state. Each callback is remembered against its inputs, so recomposition reuses it.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.remote.FixedItemDto
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget
import kotlinx.coroutines.CoroutineScope

class FixedItemContent(
    private val items: List<FixedItemDto>, private val scope: CoroutineScope,
    private val repository: FixedExpenseRepository, private val busyId: MutableState<String?>,
    private val draft: MutableState<FixedDraft?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val item: FixedItemDto = items[index]
        // Only the first item serves as the tour anchor.
        val target =
            if (index == 0) {
                Modifier.tourTarget("fix.item", 16.dp)
            } else {
                Modifier
            }
        // landezaRise gets the 1-based position, so the first row passes 1.
        val modifier = Modifier.landezaRise(index + 1).then(target)
        Box(modifier) {
            // Only the row whose id equals busyId shows as busy, and a null busyId marks none.
            val busy = busyId.value == item.id
            // Keyed on item, so a changed item rebuilds the edit callback instead of keeping stale
            // data.
            val onEdit = remember(item) { DraftFromItem(item, draft) }
            val onPay = remember(item, scope, repository) {
                PayFixedAction(item, scope, busyId, repository)
            }
            FixedItemCard(
                item = item,
                busy = busy,
                onEdit = onEdit,
                onPay = onPay,
                onSkip = remember(item, scope, repository) {
                    // Uses the same remember keys as onPay, so both actions rebuild together.
                    SkipFixedAction(item, scope, busyId, repository)
                },
            )
        }
    }
}
