/*
 * Shows a searchable, paged list of service centers from the API, and each card can open a map,
 * dial a phone number or open the center's stock. Typing in the field triggers a debounced
 * city-suggestion lookup. Applying a search (button, keyboard action, suggestion or clear) sets
 * `applied` and increments `asked`, which restarts the first-page load of 50 items. A "show more"
 * button appends further pages, using the current list size as the offset, until the list reaches
 * the server's total. All state lives in remembered Compose variables, and a fresh first-page load
 * cancels any running append job.
 */
package com.fenbevan.partner.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.ServiceCenter
import com.fenbevan.partner.ui.components.MessagePanel
import com.fenbevan.partner.ui.components.SectionHeader
import com.fenbevan.partner.ui.components.friendlyError
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ServiceCentersScreen(onStock: (Int) -> Unit = {}) {
    // query is the raw field text, while applied is the filter actually passed to the API and is
    // null when the search is blank or cleared.
    var query by remember { mutableStateOf("") }
    var applied by remember { mutableStateOf<String?>(null) }
    // asked is a counter that exists only to rerun the load effect when applied stays the same, as
    // when repeating a search or retrying after an error.
    var asked by remember { mutableIntStateOf(0) }
    var centers by remember { mutableStateOf<List<ServiceCenter>>(emptyList()) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    // Starts true so the progress bar shows and the empty-state panel stays hidden before the
    // first load finishes.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // The job handle lets a new first-page load cancel an append that is still in flight.
    var loadMoreJob by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val api = RetrofitClient.apiService
    // Keyed on query, so each keystroke cancels the previous run along with its pending delay, and
    // that cancellation is what makes the 350 ms wait work as a debounce.
    LaunchedEffect(query) {
        // Clearing first makes stale suggestions disappear as soon as the text changes.
        suggestions = emptyList()
        val input = query.trim()
        // Input shorter than two characters, or text equal to the applied search (a tapped
        // suggestion sets both), skips the lookup.
        if (input.length < 2 || input == applied) return@LaunchedEffect
        try {
            // Debounce typing before asking for city suggestions
            delay(350)
            // Only the first three suggestions are kept.
            suggestions = api.suggestCity(query.trim()).suggestions.take(3)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Suggestion failures are silent and leave the list empty.
            return@LaunchedEffect
        }
    }
    // Reruns whenever applied or asked changes, and resets the list and total before fetching the
    // first 50 items.
    LaunchedEffect(applied, asked) {
        // Cancelling the append job stops a page fetched for the old filter from being added to
        // the new results.
        loadMoreJob?.cancel()
        loading = true
        error = null
        centers = emptyList()
        total = 0
        try {
            val response = api.getServiceCenters(applied, 50)
            centers = response.items
            total = response.total
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // centers stays empty, so the error panel below becomes the only content and offers a
            // retry.
            error = friendlyError(e)
        } finally {
            // Runs on success, failure and cancellation, but a restarted effect sets loading back
            // to true straight away.
            loading = false
        }
    }
    // Blank input becomes a null filter, and incrementing asked forces a reload even when applied
    // did not change.
    fun search() {
        val input = query.trim()
        applied = input.ifBlank { null }
        suggestions = emptyList()
        asked += 1
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp)) {
        SectionHeader("Сервисные центры", "Найдите ближайший адрес и спланируйте визит.")
        // The clear button empties both query and applied and reloads the unfiltered list, and the
        // query change also clears the suggestions through the effect above.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { searchFieldPlaceholder() },
            leadingIcon = { searchFieldLeadingIcon() },
            trailingIcon = {
                IconButton(onClick = {
                    query = ""
                    applied = null
                    asked += 1
                }) { clearIconContent() }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            singleLine = true,
        )
        // Tapping a suggestion sets query and applied to the same value, so the suggestion effect
        // skips a new lookup for it.
        suggestions.forEach { suggestion ->
            TextButton(onClick = { query = suggestion; applied = suggestion; suggestions = emptyList(); asked += 1 }) { Text(suggestion) }
        }
        Button(
            onClick = { search() },
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp).height(50.dp),
        ) { searchButtonContent() }
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Retry increments asked, which reruns the first-page load with the same filter. An error
        // from "show more" also lands here, so retrying then reloads from the first page.
        error?.let { message -> MessagePanel("Не удалось загрузить", message, { asked += 1 }) }
        // The empty state shows only after loading ends without an error.
        if (!loading && error == null && centers.isEmpty()) MessagePanel("Пока нет адресов", "Попробуйте другой город или очистите поиск.")
        if (centers.isNotEmpty()) {
            Text(
                "Показано ${centers.size} из $total",
                modifier = Modifier.padding(vertical = 8.dp),
                color = fenbevanTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Center ids must be unique across appended pages, because LazyColumn requires
                // distinct keys.
                items(centers, key = { it.id }) { center ->
                    ServiceCenterCard(center = center, onStock = { onStock(center.id) })
                }
                // With a total of 120, appends use offsets 50 and then 100, and the button
                // disappears once the list holds 120 items.
                if (centers.size < total) item {
                    OutlinedButton(
                        onClick = {
                            loadingMore = true
                            error = null
                            loadMoreJob = scope.launch {
                                try {
                                    // The offset is the current list size, and the filter is
                                    // whatever applied holds when the button is tapped.
                                    val page = api.getServiceCenters(applied, 50, centers.size)
                                    centers = centers + page.items
                                    total = page.total
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error = friendlyError(e)
                                } finally {
                                    loadingMore = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loadingMore && !loading,
                    ) {
                        // The button is also disabled during a first-page load, so an append
                        // cannot overlap a reset.
                        Text(if (loadingMore) "Загрузка…" else "Показать ещё")
                    }
                }
            }
        }
    }
}

@Composable
fun ServiceCenterCard(center: ServiceCenter, onStock: () -> Unit = {}) {
    val context = LocalContext.current
    // Per-card flag that is set when no installed app can handle the map or dial intent.
    var noAppFound by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null or blank city falls back to the placeholder label.
            Text(center.city?.takeIf { it.isNotBlank() } ?: "Город не указан", color = fenbevanGreenLight, style = MaterialTheme.typography.labelLarge)
            Text(center.fullname ?: "Сервисный центр", style = MaterialTheme.typography.titleMedium)
            Text(center.address ?: "Адрес не указан", color = fenbevanTextSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Joins city and address, dropping a null city, into an encoded geo:0,0?q= query,
                // so a center with no city searches by its address alone.
                if (!center.address.isNullOrBlank()) TextButton(onClick = {
                    val search = listOfNotNull(center.city, center.address).joinToString(", ")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(search)}"))
                    try { context.startActivity(intent) } catch (_: Exception) { noAppFound = true }
                }) { openMapButtonContent() }
                // A phone value of "-" is treated the same as a missing number.
                if (!center.phone.isNullOrBlank() && center.phone != "-") TextButton(onClick = {
                    try { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", center.phone, null))) }
                    catch (_: Exception) { noAppFound = true }
                }) { callButtonContent() }
            }
            // The parent binds onStock to this center's id.
            FilledTonalButton(onClick = onStock, modifier = Modifier.fillMaxWidth()) { filledTonalButtonContent() }
            if (noAppFound) Text("Не найдено приложение для этого действия", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * These small composables supply only fixed labels and icons for the field and buttons above.
 */
@Composable
private fun searchFieldPlaceholder() = Text("Город")

@Composable
private fun searchFieldLeadingIcon() = Icon(Icons.Default.Search, contentDescription = null)

@Composable
private fun clearIconContent() = Icon(Icons.Default.Clear, contentDescription = "Очистить поиск")

@Composable
private fun searchButtonContent() = Text("Найти")

@Composable
private fun openMapButtonContent() = Text("На карте")

@Composable
private fun callButtonContent() = Text("Позвонить")

@Composable
private fun filledTonalButtonContent() = Text("Товары в СЦ")
