package com.fenbevan.partner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.CenterStockItem
import com.fenbevan.partner.data.model.CenterStockPage
import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.ui.screens.ComposableSingletonsServiceCenterStockScreenKt as Labels
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private const val CENTER_STOCK_PAGE = 100

/** The stock of one service centre, page by page, filtered on the screen by name or code. */
@Composable
fun ServiceCenterStockScreen(centerId: Int, onBack: () -> Unit) {
    var page by remember { mutableStateOf<CenterStockPage?>(null) }
    var items by remember { mutableStateOf<List<CenterStockItem>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    suspend fun load(offset: Int) {
        loading = true
        error = null
        try {
            val next = RetrofitClient.apiService.centerStock(centerId, offset = offset, limit = CENTER_STOCK_PAGE)
            items = if (offset == 0) next.items else items + next.items
            page = next
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = friendlyError(e)
        } finally {
            loading = false
        }
    }
    LaunchedEffect(centerId, reload) { load(0) }

    val text = query.trim()
    val visible = items.filter { text.isEmpty() || it.name.contains(text, ignoreCase = true) || it.code?.contains(text, ignoreCase = true) == true }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { TextButton(onClick = onBack, content = Labels.backToCentersButtonLabel) }
        item(content = Labels.stockHeader)
        page?.center?.let { center ->
            item {
                Text(center.fullname ?: "Сервисный центр", style = MaterialTheme.typography.titleMedium)
                Text(listOfNotNull(center.city, center.address).joinToString(", "), color = fenbevanTextSecondary)
                Text("Проверено: ${page?.checked_at}", color = fenbevanTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = Labels.searchPlaceholder,
                    leadingIcon = Labels.searchIcon,
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }, content = Labels.clearSearchIcon) },
                    singleLine = true,
                )
                IconButton(onClick = { reload += 1 }, enabled = !loading, content = Labels.refreshIcon)
            }
        }
        if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        error?.let { message -> item { MessagePanel("Не удалось загрузить", message, { reload += 1 }) } }
        if (!loading && error == null && visible.isEmpty()) {
            item { MessagePanel("Нет товаров", if (text.isEmpty()) "В этом сервисном центре сейчас нет остатков." else "Ничего не найдено.") }
        }
        items(visible, key = { it.goods_id }) { item ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${item.code ?: "—"} · ${item.name}", modifier = Modifier.weight(1f))
                    Text("${item.qty.toBigDecimal().stripTrailingZeros().toPlainString()} шт.", color = fenbevanGreenLight)
                }
            }
        }
        val current = page
        if (current != null && current.has_more) item {
            OutlinedButton(
                onClick = { scope.launch { load(current.next_offset) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
            ) { Text("Показать ещё") }
        }
        item(content = Labels.stockChangeNotice)
    }
}
