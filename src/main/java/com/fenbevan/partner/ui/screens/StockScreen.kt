/*
 * Shows the partner's stock list with search, a warehouse picker, category, sort and in-stock
 * filters, plus a button to new arrivals that shows an unread badge. StockScreen keeps all state
 * in remembered Compose values. One effect loads categories once and then polls the
 * unread-arrivals count. A second effect reloads the first page whenever a filter, the query or
 * retryKey changes. A manual "show more" button appends further pages in browse mode. StockCard
 * draws one row and picks its quantity from the same warehouse that the list request filters on.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.Category
import com.fenbevan.partner.data.model.StockItem
import com.fenbevan.partner.data.model.Warehouse
import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.data.model.formatRub
import com.fenbevan.partner.ui.theme.fenbevanError
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanSurface
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The state lives in remember, so it survives recomposition but is reset when the screen leaves
 * composition. Any change to query, warehouse, selectedCategory, sortType, inStockOnly or retryKey
 * restarts the list load from scratch.
 */
@Composable
fun StockScreen(onNavigateToNewArrivals: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // The initial warehouse also sets the initial warehouseField, so the first request already
    // filters on that column.
    var warehouse by remember { mutableStateOf(Warehouse.MSK_CHZ) }
    var selectedCategory by remember { mutableStateOf<Category?>(null) }
    var sortType by remember { mutableStateOf(SortType.DEFAULT) }
    // Defaults to true, so the first load asks the API only for items in stock.
    var inStockOnly by remember { mutableStateOf(true) }
    var filtersVisible by remember { mutableStateOf(false) }
    var warehouseExpanded by remember { mutableStateOf(false) }
    var categoryExpanded by remember { mutableStateOf(false) }
    var sortExpanded by remember { mutableStateOf(false) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    // Stays true for the rest of the composition once the single category request fails, because
    // categories are never requested again.
    var categoriesError by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf<List<StockItem>>(emptyList()) }
    // This is the server-reported count of matching rows, not the number loaded. The "show more"
    // button compares it against items.size.
    var total by remember { mutableIntStateOf(0) }
    // The value itself means nothing: each increment is just a new effect key that forces a reload
    // with unchanged filters.
    var retryKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the running "show more" request so the main load can cancel it when filters change.
    var loadMoreJob by remember { mutableStateOf<Job?>(null) }
    var unreadArrivals by remember { mutableIntStateOf(0) }
    val api = RetrofitClient.apiService
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition from warehouse. It is passed to getStock,
    // searchStock and the paging request, so the list query and StockCard always refer to the same
    // warehouse.
    val warehouseField = when (warehouse) {
        Warehouse.CENTRAL -> "qty_central"
        Warehouse.MSK_CHZ -> "qty_msk_chz"
        Warehouse.UFA_CHZ -> "qty_ufa_chz"
        Warehouse.UFA_POST -> "qty_ufa_post"
    }

    // The Unit key means this runs once per entry into composition and is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) {
        try {
            categories = api.getCategories()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            categoriesError = true
        }
        // Polls for the lifetime of the screen. The first count arrives right after categories
        // finish loading, and later counts arrive every 30 seconds.
        while (true) {
            try {
                unreadArrivals = api.getUnreadArrivalsCount().unread
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Ошибки счётчика игнорируются, опрос продолжается.
            }
            delay(30_000L)
        }
    }

    // Compose cancels the running block whenever any key changes and starts a new one, so only the
    // newest filter combination can write its result.
    LaunchedEffect(query, warehouse, selectedCategory, sortType, inStockOnly, retryKey) {
        // A page still loading for the old filters would otherwise append to the list built for
        // the new filters.
        loadMoreJob?.cancel()
        loading = true
        error = null
        // The list is cleared before the request, so stale rows never show under new filters. They
        // also stay hidden while the user is still typing.
        items = emptyList()
        total = 0
        // This acts as a debounce. Typing "Lays" quickly changes query four times, each change
        // cancels the previous run inside this delay, and only the final value reaches the network
        // after 300 ms without a change.
        delay(300)

        try {
            // A blank query browses with pages of 100 that can be extended. A non-blank query
            // makes a single search call capped at 200 results.
            val response = if (query.isBlank()) {
                api.getStock(
                    limit = 100,
                    inStock = inStockOnly,
                    warehouse = warehouseField,
                    categoryId = selectedCategory?.id,
                    sort = sortType.apiValue
                )
            } else {
                // The query is trimmed only for the request; the text field keeps what the user
                // typed.
                api.searchStock(
                    query = query.trim(),
                    limit = 200,
                    inStock = inStockOnly,
                    warehouse = warehouseField,
                    categoryId = selectedCategory?.id,
                    sort = sortType.apiValue
                )
            }
            items = response.items
            total = response.total
        } catch (error: CancellationException) {
            throw error
        } catch (exception: Exception) {
            // Items stay empty, so the empty-result message is suppressed and the MessagePanel
            // below shows this text instead.
            error = friendlyError(exception)
        } finally {
            // This runs on success, on failure and on cancellation, so the spinner never stays on
            // after a finished run.
            loading = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("Склад", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = fenbevanGreen)
        }

        item {
            // The label switches to the unread count only when the polled value is positive.
            FilledTonalButton(onClick = onNavigateToNewArrivals, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Inventory2, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (unreadArrivals > 0) "Новые поступления · $unreadArrivals"
                    else "Поступления на склады"
                )
            }
        }

        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск: Cheetos / Lays / Монстр...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, null) }
                },
                singleLine = true
            )
        }

        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    OutlinedButton(
                        onClick = { warehouseExpanded = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(warehouse.title, maxLines = 2)
                        Icon(Icons.Default.ArrowDropDown, null)
                    }
                    DropdownMenu(
                        expanded = warehouseExpanded,
                        onDismissRequest = { warehouseExpanded = false }
                    ) {
                        // Picking a warehouse changes warehouseField and the effect key, so the
                        // list reloads. Card quantities switch to the same warehouse.
                        Warehouse.entries.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.title) },
                                onClick = {
                                    warehouse = item
                                    warehouseExpanded = false
                                }
                            )
                        }
                    }
                }

                // This only shows or hides the panel; filters chosen in it keep applying while it
                // is collapsed.
                FilledTonalIconButton(onClick = { filtersVisible = !filtersVisible }) {
                    Icon(Icons.Default.FilterAlt, contentDescription = "Фильтры")
                }
                // Refresh is disabled during a load. Each tap bumps retryKey, which refetches the
                // first page with the current settings.
                IconButton(onClick = { retryKey++ }, enabled = !loading) {
                    Icon(Icons.Default.Refresh, contentDescription = "Обновить")
                }
            }

            // Content inside AnimatedVisibility is removed when collapsed, but its values live in
            // the outer state and are unaffected.
            AnimatedVisibility(visible = filtersVisible) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        OutlinedButton(
                            onClick = { categoryExpanded = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(selectedCategory?.name ?: "Все категории")
                            Icon(Icons.Default.ArrowDropDown, null)
                        }
                        DropdownMenu(
                            expanded = categoryExpanded,
                            onDismissRequest = { categoryExpanded = false },
                            modifier = Modifier.heightIn(max = 320.dp)
                        ) {
                            // Selecting this sets the category to null, so categoryId is sent as
                            // null in every request.
                            DropdownMenuItem(
                                text = { Text("Все категории") },
                                onClick = {
                                    selectedCategory = null
                                    categoryExpanded = false
                                }
                            )
                            // When the category request failed the list is empty, so only "all
                            // categories" can be picked.
                            categories.forEach { category ->
                                DropdownMenuItem(
                                    text = { Text(category.name) },
                                    onClick = {
                                        selectedCategory = category
                                        categoryExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    if (categoriesError) {
                        Text(
                            "Категории временно недоступны",
                            color = fenbevanTextSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    Box {
                        OutlinedButton(
                            onClick = { sortExpanded = true },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(sortType.title)
                            Icon(Icons.Default.ArrowDropDown, null)
                        }
                        DropdownMenu(
                            expanded = sortExpanded,
                            onDismissRequest = { sortExpanded = false }
                        ) {
                            SortType.entries.forEach { item ->
                                DropdownMenuItem(
                                    text = { Text(item.title) },
                                    onClick = {
                                        sortType = item
                                        sortExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = inStockOnly,
                            onCheckedChange = { inStockOnly = it }
                        )
                        Text("Только в наличии", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // The spinner covers only the first-page load; paging has its own state in the button
        // label.
        if (loading) {
            item {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        error?.let { message ->
            item {
                MessagePanel(
                    title = "Не удалось загрузить",
                    text = message,
                    retry = { retryKey++ }
                )
            }
        }

        // The "nothing found" text needs a finished load without an error, so it never flashes
        // during the debounce or next to the error panel.
        if (!loading && error == null && items.isEmpty()) {
            item {
                Text(
                    "Ничего не найдено. Измените поиск или фильтры.",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        if (items.isNotEmpty()) {
            item {
                Text(
                    "Показано ${items.size}${if (total > 0) " из $total" else ""}",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // goods_id serves as the LazyColumn key, so it must be unique across all appended pages;
        // Compose rejects duplicate keys.
        items(items, key = { it.goods_id }) { item ->
            StockCard(item, warehouse)
        }

        // The button appears only in browse mode after a successful load while rows remain.
        // Example: total 250 gives offsets 100, then 200, then items.size reaches 250 and the
        // button disappears.
        if (!loading && query.isBlank() && items.isNotEmpty() && items.size < total) {
            item {
                OutlinedButton(
                    onClick = {
                        loadingMore = true
                        error = null
                        loadMoreJob = scope.launch {
                            try {
                                // The offset equals the number of rows already shown, so each page
                                // continues right after the last one, using the same filters as
                                // the current list.
                                val response = api.getStock(
                                    limit = 100,
                                    offset = items.size,
                                    inStock = inStockOnly,
                                    warehouse = warehouseField,
                                    categoryId = selectedCategory?.id,
                                    sort = sortType.apiValue
                                )
                                // New rows are appended to the existing list, and total is
                                // refreshed because the server count may have changed between
                                // pages.
                                items = items + response.items
                                total = response.total
                            } catch (error: CancellationException) {
                                throw error
                            } catch (exception: Exception) {
                                error = friendlyError(exception)
                            } finally {
                                // Clearing loadingMore here, on success, failure or cancellation,
                                // re-enables the button.
                                loadingMore = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingMore
                ) {
                    Text(if (loadingMore) "Загрузка…" else "Показать ещё")
                }
            }
        }

        // The 200 matches the search limit above. Search has no paging, so the hint only asks the
        // user to narrow the query.
        if (query.isNotBlank() && items.size >= 200) {
            item {
                Text(
                    "Показаны первые 200 совпадений. Уточните запрос для поиска дальше.",
                    color = fenbevanTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Draws one stock row. It reads the quantity for the selected warehouse and shows the store price,
 * and shows the base price struck through only when it is positive and differs.
 */
@Composable
fun StockCard(item: StockItem, selectedWarehouse: Warehouse) {
    // A missing quantity is shown as 0, which also turns the stock line red.
    val qty = when (selectedWarehouse) {
        Warehouse.CENTRAL -> item.qty_central
        Warehouse.MSK_CHZ -> item.qty_msk_chz
        Warehouse.UFA_CHZ -> item.qty_ufa_chz
        Warehouse.UFA_POST -> item.qty_ufa_post
    } ?: 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(fenbevanSurface, RoundedCornerShape(16.dp))
            .padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.name ?: "Без названия",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(6.dp))
        Text(
            text = "Артикул: ${item.code ?: "-"}",
            color = fenbevanGreenLight,
            fontSize = 13.sp
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null or non-positive store price hides the main price entirely.
            if ((item.price_store ?: 0.0) > 0.0) {
                Text(formatRub(item.price_store ?: 0.0), color = fenbevanGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // Example: store 90.0 and base 120.0 shows 90 with 120 crossed out. Store null and
            // base 120.0 shows only the crossed-out 120, because null differs from 120.0.
            if ((item.price_base ?: 0.0) > 0.0 && item.price_base != item.price_store) {
                Spacer(Modifier.width(8.dp))
                Text(
                    formatRub(item.price_base ?: 0.0),
                    color = fenbevanTextSecondary,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Green means at least one unit is at the selected warehouse; zero or a missing value is
        // shown in the error color.
        Text(
            text = "Остаток (${selectedWarehouse.title}): $qty шт.",
            color = if (qty > 0) fenbevanGreen else fenbevanError,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
