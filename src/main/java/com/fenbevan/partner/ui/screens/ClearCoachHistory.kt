/*
 * Clears the coach conversation on the server, then resets the shared screen state held in the
 * MutableState fields. Local state changes only after the API call succeeds. On failure an error
 * message is set instead, and the changing flag is cleared in every outcome.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import java.util.UUID
import java.util.concurrent.CancellationException

private class ClearCoachHistory(
    private val api: ApiService,
    private val messages: MutableState<List<CoachMessage>>,
    private val hasMore: MutableState<Boolean>,
    private val firstTurn: MutableState<Long?>,
    private val retryText: MutableState<String>,
    private val retryId: MutableState<String>,
    private val error: MutableState<String?>,
    private val changing: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            api.clearCoachHistory()
            messages.value = emptyList()
            hasMore.value = false
            firstTurn.value = null
            retryText.value = ""
            // A fresh random id replaces the old one, so it always differs from the previous
            // value.
            retryId.value = UUID.randomUUID().toString()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic Exception handler
            // below.
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось очистить историю"
        } finally {
            changing.value = false
        }
    }
}
