/*
 * Sends one chat message and appends the user text and the answer as a pair. retryId goes with the
 * request and is replaced only after a success, so a resend after a failure carries the same id.
 * On failure, input and retryText stay as they are and an error message is set. sending is cleared
 * in every outcome.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.AiChatRequest
import com.fenbevan.partner.data.model.AiChatResponse
import java.util.UUID
import java.util.concurrent.CancellationException
import retrofit2.HttpException

internal suspend fun sendAiChatMessage(
    api: ApiService,
    text: String,
    retryId: MutableState<String>,
    messages: MutableState<List<CoachMessage>>,
    input: MutableState<String>,
    retryText: MutableState<String>,
    scrollToBottom: MutableIntState,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        val request = AiChatRequest(text, retryId.value)
        val response: AiChatResponse = api.aiChat(request)
        // Message keys come from the server turn id when one is given and from the request id
        // otherwise. For example, turn 42 gives the keys 42:u and 42:a.
        val turnId = response.turn_id?.toString() ?: retryId.value
        // If the user key for this turn is already in the list, nothing is appended, so a repeated
        // reply for the same turn is not shown twice.
        if (messages.value.none { it.key == "$turnId:u" }) {
            messages.value = messages.value + listOf(
                CoachMessage(
                    "$turnId:u",
                    text,
                    true
                ),
                CoachMessage("$turnId:a", response.answer, false)
            )
        }
        input.value = ""
        retryText.value = ""
        retryId.value = UUID.randomUUID().toString()
        // The counter is incremented rather than set, so each success gives it a new value.
        scrollToBottom.intValue += 1
    } catch (cause: CancellationException) {
        throw cause
    } catch (error_: Exception) {
        // Only HTTP 409 gets its own message. Any other status, and any non-HTTP error (where the
        // code is null), gets the general one.
        error.value = when ((error_ as? HttpException)?.code()) {
            409 -> "Предыдущий ответ ещё готовится. Подождите и повторите отправку."
            else -> "Ответ не получен. Сообщение оставлено в поле — можно повторить отправку."
        }
    } finally {
        sending.value = false
    }
}
