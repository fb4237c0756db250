/*
 * Sends an approval for one subscription request, with the trimmed reference text, and reports the
 * outcome through shared Compose state holders. On success it clears the selection and increments
 * the revision counter. On a non-cancellation failure it sets the error message instead.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.RetrofitClient
import com.fenbevan.partner.data.model.SubscriptionAdminRequest
import com.fenbevan.partner.data.model.SubscriptionApproval
import java.util.concurrent.CancellationException

private class ApproveSubscriptionAction(
    private val request: SubscriptionAdminRequest,
    private val reference: MutableState<String>,
    private val selected: MutableState<SubscriptionAdminRequest?>,
    private val revision: MutableIntState,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // The approval flag is always true, and surrounding whitespace is removed from the
            // reference before it is sent.
            RetrofitClient.apiService.approveSubscription(
                request.id,
                SubscriptionApproval(
                    true,
                    reference.value.trim(),
                ),
            )
            selected.value = null
            revision.intValue += 1
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed approval.
            throw e
        } catch (e: Exception) {
            error.value = "Не удалось подтвердить заявку. Возможно, операция уже использована или заявка обработана."
        } finally {
            // Runs on success, failure and cancellation alike, so busy is false once run returns
            // or throws.
            busy.value = false
        }
    }
}
