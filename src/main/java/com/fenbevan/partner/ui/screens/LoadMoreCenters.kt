/*
 * Fetches the next page of service centers and appends it to the shared list state. The page
 * starts at the number of centers already loaded, and later duplicates by id are dropped. The
 * total is updated from the response, and failures go into the error state. The more-loading flag
 * is cleared on every exit.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenbevan.partner.data.api.ApiService
import com.fenbevan.partner.data.model.ServiceCenter
import com.fenbevan.partner.ui.components.friendlyError
import java.util.concurrent.CancellationException

/** Дозагружает следующую страницу сервисных центров. */
internal suspend fun loadMoreCenters(
    api: ApiService,
    applied: MutableState<String>,
    centers: MutableState<List<ServiceCenter>>,
    total: MutableIntState,
    error: MutableState<String>,
    moreLoading: MutableState<Boolean>,
) {
    try {
        val q = applied.value
        // The offset equals the count already held, so with 100 centers loaded the request starts
        // at item 100.
        val offset = centers.value.size
        val page = api.getServiceCenters(q, 50, offset)
        // Оставляем только первый центр с каждым id.
        val combined = centers.value + page.items
        centers.value = combined.distinctBy(ServiceCenter::id)
        total.intValue = page.total
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so it never lands in the error state.
        throw ce
    } catch (e: Exception) {
        error.value = friendlyError(e)
    } finally {
        // This runs on success, failure and cancellation alike.
        moreLoading.value = false
    }
}
