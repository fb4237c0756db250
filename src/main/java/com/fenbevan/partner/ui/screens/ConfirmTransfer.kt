/*
 * Sends the confirmation for a previewed transfer and records the outcome in Compose state. If
 * sending fails, it looks the transfer up by id instead. A settled status becomes the result, a
 * draft status leaves the quote with an error, and a failed lookup records the status as unknown.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableState

import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.TransferConfirmation
import com.fenbevan.partner.data.model.TransferQuote
import com.fenbevan.partner.data.model.TransferStatus

import java.util.concurrent.CancellationException

/** Confirms a reviewed transfer and clears the quote once its outcome is known or uncertain. */
suspend fun confirmTransfer(
    api: ApiService,
    preview: TransferQuote,
    secret: String,
    resultState: MutableState<TransferStatus?>,
    quoteState: MutableState<TransferQuote?>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        try {
            val confirmed = api.transferConfirm(TransferConfirmation(preview.token, secret))
            resultState.value = confirmed
            quoteState.value = null
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of starting the status
            // lookup.
            throw error
        } catch (error: Exception) {
            // Query the transfer by id without resubmitting the secret.
            try {
                val status = api.transferStatus(preview.id)
                // Any status other than draft means the server acted on the transfer, so it is
                // shown as the result and the quote is dropped.
                if (status.status != "draft") {
                    resultState.value = status
                    quoteState.value = null
                } else {
                    errorState.value = "Подтверждение не принято. Проверьте пароль и срок действия проверки."
                }
            } catch (statusError: CancellationException) {
                throw statusError
            } catch (statusError: Exception) {
                // When neither call answers, the outcome is recorded as unknown and the quote is
                // still cleared.
                resultState.value = TransferStatus(preview.id, "unknown")
                quoteState.value = null
            }
        }
    } finally {
        // Runs on success, failure and cancellation, so the busy flag is not left set.
        busyState.value = false
    }
}
