/*
 * Requests the next page of stock using the current stock filter, category and sort, appends it to
 * the shown rows, and records any failure as text.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.Category
import com.fenbevan.partner.data.model.StockItem
import com.fenbevan.partner.ui.components.friendlyError
import java.util.concurrent.CancellationException

internal suspend fun loadMoreStock(
    api: ApiService,
    warehouseField: String,
    items: MutableState<List<StockItem>>,
    inStock: MutableState<Boolean>,
    category: MutableState<Category?>,
    sort: MutableState<SortType>,
    total: MutableIntState,
    error: MutableState<String?>,
    moreLoading: MutableState<Boolean>,
) {
    try {
        // The offset is the count already held, so with 200 rows loaded the request starts at row
        // 200.
        val offset = items.value.size
        val res = api.getStock(
            100,
            offset,
            inStock.value,
            warehouseField,
            category.value?.id,
            sort.value.apiValue,
        )
        // Append the next page, keeping only the first entry per goods_id
        items.value = (items.value + res.items).distinctBy { it.goods_id }
        total.intValue = res.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        moreLoading.value = false
    }
}
