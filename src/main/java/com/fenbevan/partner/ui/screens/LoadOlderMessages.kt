/*
 * Loads the history page before the cursor held in firstTurn and puts its messages ahead of those
 * already shown, so the list stays oldest first. A success also moves the cursor and updates
 * hasMore, and the loading flag is reset when the call ends.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.CoachHistory
import com.fenbevan.partner.data.model.CoachTurn
import java.util.concurrent.CancellationException

private suspend fun loadOlderMessages(
    api: ApiService,
    firstTurn: MutableState<Long?>,
    messages: MutableState<List<CoachMessage>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    older: MutableState<Boolean>
) {
    try {
        val before = firstTurn.value
        val page: CoachHistory = api.coachHistory(before)
        messages.value = page.items.flatMap { turn: CoachTurn -> turn.messages() } + messages.value
        // An empty page keeps the old cursor, so the next call asks from the same position, while
        // hasMore still follows the server.
        firstTurn.value = page.items.firstOrNull()?.id ?: firstTurn.value
        hasMore.value = page.has_more
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        error.value = "Не удалось загрузить предыдущие сообщения"
    } finally {
        // This is in finally so the flag resets on success, on failure and on cancellation.
        older.value = false
    }
}
