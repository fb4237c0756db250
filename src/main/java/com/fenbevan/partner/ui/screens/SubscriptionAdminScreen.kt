/*
 * Shows an admin screen that lists pending subscription requests, opens one to display its receipt
 * image, and sends an approve or reject decision through RetrofitClient's API service. All state
 * lives in remembered Compose values: retryCount triggers list reloads, and selected switches
 * between the list and the detail view. The id of selected also triggers the receipt load, which
 * first resets the per-request fields. A shared busy flag is raised by every network step and
 * disables back navigation and most controls until it clears. Both decisions end by clearing the
 * selection and bumping retryCount, which returns to the list and reloads it.
 */
package com.fenbevan.partner.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.SubscriptionApproval
import com.fenbevan.partner.data.model.SubscriptionAdminRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SubscriptionAdminScreen(
    onBack: () -> Unit,
) {
    val requests = remember { mutableStateOf<List<SubscriptionAdminRequest>>(emptyList()) }
    val selected = remember { mutableStateOf<SubscriptionAdminRequest?>(null) }
    val image = remember { mutableStateOf<ImageBitmap?>(null) }
    // Kept apart from image so the checkbox and the activate button unlock only after a load
    // actually returned a bitmap, not merely after loading finished.
    val imageReady = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmed = remember { mutableStateOf(false) }
    val reference = remember { mutableStateOf("") }
    val showDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Closes the opened request first, then leaves the screen; ignored while busy.
    fun back() {
        if (busy.value) return
        if (selected.value != null) {
            selected.value = null
        } else {
            onBack()
        }
    }

    // System back goes through the same logic, so while busy the back press is consumed and
    // nothing happens.
    BackHandler { back() }

    // Reloads the request list whenever retryCount changes.
    LaunchedEffect(retryCount.intValue) {
        busy.value = true
        error.value = null
        try {
            requests.value = RetrofitClient.apiService.subscriptionRequests().items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось загрузить заявки"
        } finally {
            busy.value = false
        }
    }

    // Keyed by the id, so it runs on first composition and whenever back clears the selection (key
    // becomes null). In those cases it only resets the receipt, checkbox and reference fields and
    // returns early. Opening another request resets these fields before its receipt loads.
    LaunchedEffect(selected.value?.id) {
        image.value = null
        imageReady.value = false
        confirmed.value = false
        reference.value = ""
        val request = selected.value ?: return@LaunchedEffect
        busy.value = true
        error.value = null
        try {
            // The receipt is loaded on the IO dispatcher. If the selection changes meanwhile, this
            // effect is cancelled, the finally block still clears busy, and the new effect starts
            // fresh.
            image.value = withContext(Dispatchers.IO) { ReceiptImageLoader(request.id).load() }
            // A null result from load is not an exception, so it sets the separate
            // unreadable-image message instead of the load-failure one.
            imageReady.value = image.value != null
            if (!imageReady.value) error.value = "Не удалось прочитать изображение"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось загрузить чек"
        } finally {
            busy.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Disabled while busy, matching the early return inside back().
        TextButton(onClick = ::back, enabled = !busy.value) { Text("Назад") }
        Text("Админ-кабинет", style = MaterialTheme.typography.headlineLarge)
        Text("Заявки на подписку · 199 ₽ / месяц")
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        val request = selected.value
        if (request == null) {
            TextButton(
                onClick = { retryCount.intValue += 1 },
                enabled = !busy.value,
            ) { Text("Обновить список") }
            // The empty-list message appears only when nothing is loading and no error is shown,
            // so a failed load does not also claim there are no requests.
            if (!busy.value && requests.value.isEmpty() && error.value == null) {
                Text("Новых заявок нет")
            }
            requests.value.forEach { item ->
                Card(
                    onClick = { if (!busy.value) selected.value = item },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Заявка №${item.id}", style = MaterialTheme.typography.titleLarge)
                        Text("Fenbevan ID: ${item.fenbevan_id ?: "—"}")
                        Text("${item.created_at ?: ""} UTC")
                        Text("Открыть чек", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        } else {
            Text("Заявка №${request.id} · Fenbevan ID ${request.fenbevan_id ?: "—"}")
            image.value?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = "Чек пользователя",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(bitmap.width.toFloat() / bitmap.height),
                )
            }
            Text(
                "Проверьте зачисление 199 ₽ в банковском приложении. " +
                    "Скриншот сам по себе не подтверждает поступление денег.",
            )
            OutlinedTextField(
                value = reference.value,
                onValueChange = { reference.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Reference / комментарий") },
                singleLine = true,
                enabled = !busy.value,
            )
            Row(verticalAlignment = Alignment.Top) {
                // The confirmation can only be ticked once a readable receipt is shown.
                Checkbox(
                    checked = confirmed.value,
                    onCheckedChange = { confirmed.value = it },
                    enabled = !busy.value && imageReady.value,
                )
                Text(
                    "Подтверждаю: 199 ₽ поступили нужному получателю",
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            val ref = reference.value.trim()
            // All four conditions must hold. For example, a reference of "  ab12 " trims to 4
            // characters and keeps the button disabled until it reaches 6, even with the box
            // ticked.
            val canActivate = !busy.value &&
                confirmed.value &&
                ref.length in 6..128 &&
                imageReady.value
            Button(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        try {
                            RetrofitClient.apiService.approveSubscription(
                                id = request.id,
                                approval = SubscriptionApproval(
                                    bank_reference = ref,
                                    bank_confirmed = true,
                                ),
                            )
                            // Clearing the selection runs the receipt effect's reset; the counter
                            // bump then reloads the list so the approved request drops out.
                            selected.value = null
                            retryCount.intValue += 1
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error.value = "Не удалось активировать подписку"
                        } finally {
                            busy.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canActivate,
            ) { Text("Я проверил поступление 199 ₽ и активировать подписку") }
            OutlinedButton(
                onClick = { showDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text("Отклонить") }
        }
    }

    // Drawn outside the scrolling column so it overlays the whole screen; its own buttons are not
    // disabled by busy.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("Отклонить заявку?") },
            text = { Text("Пользователь сможет отправить новый чек на расширенный статус.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog.value = false
                        selected.value?.let { item ->
                            busy.value = true
                            scope.launch {
                                try {
                                    RetrofitClient.apiService.rejectSubscription(item.id)
                                    // As with approval, success returns to the list and reloads
                                    // it; on failure the request stays open with an error message.
                                    selected.value = null
                                    retryCount.intValue += 1
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    error.value = "Не удалось отправить решение"
                                } finally {
                                    busy.value = false
                                }
                            }
                        }
                    },
                ) { Text("Отклонить") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) { Text("Отмена") }
            },
        )
    }
}
