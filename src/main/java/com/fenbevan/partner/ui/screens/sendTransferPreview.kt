/*
 * Requests a transfer quote built from the trimmed login and amount and the untrimmed note, all
 * held in Compose state, and stores it in quote. On failure the error text comes from the server's
 * JSON detail field when there is one, or else from a fixed fallback. Busy is cleared however the
 * call ends.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.TransferForm
import com.fenbevan.partner.data.model.TransferQuote
import java.util.concurrent.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

private const val TRANSFER_ERROR_FALLBACK =
    "Не удалось проверить перевод. Проверьте логин, сумму и доступность Sunvale."

suspend fun sendTransferPreview(
    api: ApiService,
    login: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String>,
    quote: MutableState<TransferQuote?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        quote.value = api.transferPreview(
            TransferForm(
                login.value.trim(),
                amount.value.trim(),
                note.value,
            ),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (cause: Exception) {
        error.value = transferErrorMessage(cause)
    } finally {
        busy.value = false
    }
}

private fun transferErrorMessage(cause: Exception): String {
    // Only an HttpException whose error body parses as a JSON object with a non-blank string
    // detail gives text; runCatching turns a non-JSON body into null.
    val detail = (cause as? HttpException)
        ?.response()
        ?.errorBody()
        ?.string()
        ?.let { body ->
            runCatching { JSONObject(body).opt("detail") as? String }
                .getOrNull()
                ?.takeIf { value -> value.isNotBlank() }
        }
    return detail ?: TRANSFER_ERROR_FALLBACK
}
