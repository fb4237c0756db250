/*
 * Shows a partner's list of recent stock arrivals, loaded from the API, with a warehouse filter
 * and a card per arrival. A counter-keyed effect loads the list, and any refresh or retry bumps
 * the counter to reload it. The list and filter drive the empty-state message and the cards. A
 * confirmed "mark all" action runs in a coroutine that writes back through shared state holders.
 * Each card works out a relative age and a coloured dot from the arrival timestamp, shows its
 * prices and points, and copies the item code through a callback.
 */
package com.fenbevan.partner.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.NewArrival
import com.fenbevan.partner.data.model.Warehouse
import com.fenbevan.partner.data.model.forWarehouse
import com.fenbevan.partner.data.model.formatRub
import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.ui.theme.fenbevanError
import com.fenbevan.partner.ui.theme.fenbevanGold
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanSurface
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Screen state lives in remember so it survives recomposition but is lost when the screen leaves
 * composition; onBack is only forwarded to the back button.
 */
@Composable
fun NewArrivalsScreen(onBack: () -> Unit) {
    var arrivals by remember { mutableStateOf<List<NewArrival>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Error, retrying and refresh counter are kept as State objects as well as delegated vars,
    // because the objects themselves are handed to markArrivalsSeen so the launched coroutine can
    // update them.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val retryingState = remember { mutableStateOf(false) }
    var retrying by retryingState
    val refreshCountState = remember { mutableIntStateOf(0) }
    var refreshCount by refreshCountState
    // confirmRetry only opens the confirmation dialog; the server call starts from the dialog's
    // confirm button.
    var confirmRetry by remember { mutableStateOf(false) }
    var selectedWarehouse by remember { mutableStateOf<Warehouse?>(null) }
    var warehouseExpanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on refreshCount, so every increment restarts this effect and reloads the list; the
    // initial 0 gives the first load.
    LaunchedEffect(refreshCount) {
        loading = true
        error = null
        try {
            arrivals = RetrofitClient.apiService.getNewArrivals().items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = friendlyError(e)
        } finally {
            // Runs on success and failure alike, so the spinner never stays on after an exception.
            loading = false
        }
    }

    // Recomputed on each recomposition from the full list and the current selection; null is what
    // the "Все склады" menu entry sets.
    val visible = arrivals.forWarehouse(selectedWarehouse)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBack) { Text("← Назад") }
        SectionHeader(
            title = "Поступления",
            subtitle = "Что появилось нового на складах."
        )
        // The Box anchors the DropdownMenu to the full-width button, so the menu opens under it.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { warehouseExpanded = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(selectedWarehouse?.title ?: "Все склады")
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = warehouseExpanded,
                onDismissRequest = { warehouseExpanded = false }
            ) {
                DropdownMenuItem(
                    text = { Text("Все склады") },
                    onClick = {
                        selectedWarehouse = null
                        warehouseExpanded = false
                    }
                )
                // One menu item per Warehouse enum entry, in declaration order, after the "all"
                // item.
                Warehouse.entries.forEach { warehouse ->
                    DropdownMenuItem(
                        text = { Text(warehouse.title) },
                        onClick = {
                            selectedWarehouse = warehouse
                            warehouseExpanded = false
                        }
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Disabled while loading or marking, so a second request cannot be started over a
            // running one.
            TextButton(
                onClick = { refreshCount += 1 },
                enabled = !loading && !retrying
            ) { Text("Обновить") }
            // Marking all seen is offered only once something has loaded.
            if (arrivals.isNotEmpty()) {
                TextButton(
                    onClick = { confirmRetry = true },
                    enabled = !loading && !retrying,
                    content = ComposableSingletonsNewArrivalsScreenKt.markAllButtonLabel
                )
            }
        }

        // One indicator covers both the list load and the mark-all call.
        if (loading || retrying) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // The retry action only bumps the counter, which restarts the effect above.
        error?.let {
            MessagePanel(
                title = "Не удалось выполнить",
                text = it,
                retry = { refreshCount += 1 }
            )
        }

        // Shown only after a load finishes without error, so it covers both an empty server list
        // and a warehouse filter that matches nothing.
        if (!loading && error == null && visible.isEmpty()) {
            MessagePanel(
                title = "Новых поступлений нет",
                text = "На выбранном складе пока нет непрочитанных поступлений."
            )
        }

        // weight(1f) gives the list the height left under the header and messages, so it scrolls
        // inside the column instead of pushing the layout.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No item keys are given, so cards are matched by position when the filter changes.
            items(visible) { item ->
                NewArrivalCard(item = item, onCopy = { code ->
                    clipboard.setText(AnnotatedString(code))
                })
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen.
    if (confirmRetry) {
        AlertDialog(
            onDismissRequest = { confirmRetry = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRetry = false
                    retrying = true
                    error = null
                    // Marks every arrival seen on the server, then reloads the list, which is
                    // then empty.
                    scope.launch { markArrivalsSeen(refreshCountState, errorState, retryingState) }
                }, content = ComposableSingletonsNewArrivalsScreenKt.confirmMarkAllButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmRetry = false }, content = ComposableSingletonsNewArrivalsScreenKt.cancelButtonLabel)
            },
            title = ComposableSingletonsNewArrivalsScreenKt.markAllDialogTitle,
            text = ComposableSingletonsNewArrivalsScreenKt.markAllDialogText
        )
    }
}

/**
 * Card for one arrival; onCopy receives the item code, or an empty string when the code is null.
 */
@Composable
fun NewArrivalCard(item: NewArrival, onCopy: (String) -> Unit) {
    // Keyed on arrival_date, so the text is computed once per timestamp and does not advance while
    // the card stays composed. For example, 150 minutes gives "2 ч. назад" and 3000 minutes gives
    // "2 дн. назад".
    val relativeTime = remember(item.arrival_date) {
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The timestamp string has no offset, so it is read as wall-clock time in this fixed
            // zone, regardless of the device zone.
            fmt.timeZone = TimeZone.getTimeZone("Asia/Irkutsk")
            // Turns a "yyyy-MM-ddTHH:mm:ss" value into the space-separated pattern; any other
            // shape throws and the catch yields an empty label.
            val d = fmt.parse(item.arrival_date.replace("T", " "))
            // A null parse result falls back to now, giving 0; coerceAtLeast keeps future
            // timestamps at "0 мин. назад" instead of negative.
            val diffMin = ((System.currentTimeMillis() - (d?.time ?: System.currentTimeMillis())) / 60000).coerceAtLeast(0)
            when {
                diffMin < 60 -> "$diffMin мин. назад"
                diffMin < 1440 -> "${diffMin / 60} ч. назад"
                else -> "${diffMin / 1440} дн. назад"
            }
        } catch (e: Exception) {
            ""
        }
    }
    // Same parsing as above, bucketed in whole hours: 0 h is green, 1–5 h amber (3 h → amber), 6 h
    // and more or an unparsable date uses the secondary text colour.
    val dotColor = remember(item.arrival_date) {
        try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            fmt.timeZone = TimeZone.getTimeZone("Asia/Irkutsk")
            val d = fmt.parse(item.arrival_date.replace("T", " "))
            val diffH = ((System.currentTimeMillis() - (d?.time ?: System.currentTimeMillis())) / 3600000).coerceAtLeast(0)
            when {
                diffH < 1 -> Color(0xFF4CAF50)  // green < 1h
                diffH < 6 -> Color(0xFFFFC107)  // amber < 6h
                else -> fenbevanTextSecondary
            }
        } catch (e: Exception) {
            fenbevanTextSecondary
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(fenbevanSurface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null code shows "-", but the copy button still passes an empty string.
            Text(
                item.code ?: "-",
                color = fenbevanGreen,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(dotColor, RoundedCornerShape(50))
                )
                Spacer(Modifier.width(6.dp))
                Text(relativeTime, color = fenbevanTextSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.name ?: "Без названия", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Store price is shown only when present and positive.
            if (item.price_store != null && item.price_store > 0) {
                Text(
                    formatRub(item.price_store),
                    color = fenbevanGreen,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Base price is drawn struck through only when it is positive and differs from the
            // store price, as the old price beside the current one.
            if (item.price_base != null && item.price_base > 0 && item.price_base != item.price_store) {
                Spacer(Modifier.width(8.dp))
                Text(
                    formatRub(item.price_base),
                    color = fenbevanTextSecondary,
                    fontSize = 13.sp,
                    textDecoration = TextDecoration.LineThrough
                )
            }
            // This gap is always added, even when no PV text follows.
            Spacer(Modifier.width(12.dp))
            // PV is shown only when present and positive.
            if (item.pv != null && item.pv > 0) {
                Text("⭐ ${item.pv} PV", color = fenbevanGold, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A negative delta already carries its minus sign; zero and positive get "+", so zero
            // reads "+0". Only a positive delta is green, so zero uses the error colour.
            Text(
                "📦 Пришло: ${if (item.delta < 0) "" else "+"}${item.delta} шт. (${item.warehouse_name})",
                color = if (item.delta > 0) fenbevanGreen else fenbevanError,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The 36dp button and 18dp icon keep the copy control compact beside the quantity
            // line.
            IconButton(
                onClick = { onCopy(item.code ?: "") },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Скопировать код",
                    tint = fenbevanTextSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
