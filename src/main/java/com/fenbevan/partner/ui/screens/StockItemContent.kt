/*
 * Draws one lazy-list row as a stock card for the item at the given index, using the currently
 * selected warehouse.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.model.StockItem
import com.fenbevan.partner.data.model.Warehouse

class StockItemContent(
    private val items: List<StockItem>,
    private val warehouse: MutableState<Warehouse>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reading the warehouse value during composition makes a warehouse change recompose the
        // card.
        StockCard(items[index], warehouse.value)
    }
}
