/*
 * Sends a rejection for one subscription request by id and reports the result through shared
 * Compose state. Success clears the selection and increments revision. Cancellation is rethrown,
 * and any other exception sets the error message.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.SubscriptionAdminRequest
import java.util.concurrent.CancellationException

private class RejectSubscriptionAction(
    private val id: Long,
    private val selected: MutableState<SubscriptionAdminRequest?>,
    private val revision: MutableIntState,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            RetrofitClient.apiService.rejectSubscription(id)
            selected.value = null
            revision.intValue += 1
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось отклонить заявку"
        } finally {
            // Cleared in every outcome, including cancellation, so busy never stays true after run
            // ends.
            busy.value = false
        }
    }
}
