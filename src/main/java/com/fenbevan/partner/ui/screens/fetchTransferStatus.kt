/*
 * Loads a transfer's status by id into Compose state, clearing the error on success or setting a
 * fixed message on failure.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.TransferStatus
import java.util.concurrent.CancellationException

suspend fun fetchTransferStatus(
    api: ApiService,
    id: String,
    result: MutableState<TransferStatus?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        result.value = api.transferStatus(id)
        error.value = ""
    } catch (cause: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop instead of showing the failure message.
        throw cause
    } catch (cause: Exception) {
        error.value = "Статус пока не получен. Не отправляйте перевод повторно."
    } finally {
        busy.value = false
    }
}
